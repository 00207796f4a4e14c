// Stand-in for the host platform's threads: work that runs in a given request context (the settings'
// user and organisation, shared by every thread here).
package kd.bos.threads.impl;

import kd.bos.context.RequestContext;

public class RequestContextRunnable implements Runnable {

    private final Runnable runnable;
    private final RequestContext context;

    public RequestContextRunnable(Runnable runnable, RequestContext context) {
        this.runnable = runnable;
        this.context = context;
    }

    public RequestContext getContext() {
        return context;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
