// Stand-in for the host platform's request contexts: the context a pooled thread runs in, the
// current user's and organisation's, as every context here.
package kd.bos.context;

public class RequestContextCreator {

    public static RequestContext createForThreadPool() {
        return RequestContext.get();
    }
}
