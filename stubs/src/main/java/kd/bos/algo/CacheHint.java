// Stand-in for the host platform's data set API: the id and lifetime of a cached data set.
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {

    private String cacheId;
    private long timeoutMillis = TimeUnit.HOURS.toMillis(1);

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }
}
