// Stand-in for the host platform's thread pools: work run on a daemon thread under the pool's name,
// in the caller's request context.
package kd.bos.threads;

import kd.bos.context.RequestContext;
import kd.bos.threads.impl.RequestContextRunnable;

public class ThreadPools {

    private ThreadPools() {
    }

    /** Runs the task once on its own thread, with the current request context. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        Thread thread = new Thread(new RequestContextRunnable(task, RequestContext.get()), name);
        thread.setDaemon(true);
        thread.start();
    }
}
