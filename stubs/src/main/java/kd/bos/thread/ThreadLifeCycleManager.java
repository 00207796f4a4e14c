// Stand-in for the host platform's thread life cycle: work wrapped so that it runs on a database
// connection of its own, and a failure ends in the log instead of the thread's silent death.
package kd.bos.thread;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.stub.Store;

public class ThreadLifeCycleManager {

    private static final Log LOG = LogFactory.getLog(ThreadLifeCycleManager.class);

    public static Runnable wrapRunnable(Runnable runnable) {
        return () -> {
            try {
                Store.runOnOwnConnection(runnable);
            } catch (RuntimeException e) {
                LOG.error(e);
            }
        };
    }
}
