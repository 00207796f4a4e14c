// Stand-in for the host platform's thread pools: a pool that runs work on its own threads, in the
// settings' request context; a failure ends in the log.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import kd.bos.thread.ThreadLifeCycleManager;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable runnable) {
        executor.execute(ThreadLifeCycleManager.wrapRunnable(runnable));
    }
}
