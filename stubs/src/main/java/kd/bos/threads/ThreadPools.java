// Stand-in for the host platform's thread pools: a fixed number of daemon threads under the pool's name,
// or work run once on its own thread in the caller's request context (the shell's end waits for it, as
// the host would not drop it); either way each work runs on a database connection of its own and a
// failure ends in the log.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.impl.RequestContextRunnable;

public class ThreadPools {

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        return new ThreadPool(Executors.newFixedThreadPool(size, runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }));
    }

    /** Runs the task once on its own thread, with the current request context. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        new Thread(ThreadLifeCycleManager.wrapRunnable(new RequestContextRunnable(task, RequestContext.get())), name).start();
    }
}
