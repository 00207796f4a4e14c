// Stand-in for the host platform's data set API: the data sets cached by id (DataSet.cache).
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public final class Algo {

    private static final Map<String, CachedDataSet> CACHE = new HashMap<>();

    private Algo() {
    }

    static synchronized void put(String cacheId, CachedDataSet dataSet) {
        CACHE.put(cacheId, dataSet);
    }

    /** The cached data set of that id; an unknown or timed-out id fails as in the host. */
    public static synchronized CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet dataSet = CACHE.get(cacheId);
        if (dataSet == null || dataSet.expired()) {
            CACHE.remove(cacheId);
            throw new IllegalStateException("no cached data set " + cacheId);
        }
        return dataSet;
    }

    public static synchronized void removeCacheDataSet(String cacheId) {
        CACHE.remove(cacheId);
    }
}
