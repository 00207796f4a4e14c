// Stand-in for the host platform's cache API: the common caches; here the temp-file cache.
package kd.bos.cache;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCacheDownloadable tempFileCache = new TempFileCacheDownloadable();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCacheDownloadable getTempFileCache() {
        return tempFileCache;
    }
}
