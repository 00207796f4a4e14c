// Stand-in for the host platform's thread life cycle: work wrapped so that a failure ends in the log
// instead of the thread's silent death.
package kd.bos.thread;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadLifeCycleManager {

    private static final Log LOG = LogFactory.getLog(ThreadLifeCycleManager.class);

    public static Runnable wrapRunnable(Runnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                LOG.error(e);
            }
        };
    }
}
