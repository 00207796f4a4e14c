// Stand-in for the host platform's page cache: the text values a page keeps between requests,
// reachable by the page's id from any code that knows it (a child form reaches its parent's), and
// from the page's own threads.
package kd.bos.form;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PageCache implements IPageCache {

    private static final Map<String, Map<String, String>> PAGES = Collections.synchronizedMap(new HashMap<>());

    private final Map<String, String> values;

    public PageCache(String pageId) {
        values = PAGES.computeIfAbsent(pageId, id -> Collections.synchronizedMap(new HashMap<>()));
    }

    /** The page is released: its values go. */
    public static void release(String pageId) {
        PAGES.remove(pageId);
    }

    @Override
    public String getBigObject(String key) {
        return get(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        put(key, value);
    }

    @Override
    public void removeBigObject(String key) {
        remove(key);
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void put(Map<String, String> all) {
        values.putAll(all);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return values;
    }
}
