// Stand-in for the host platform's form API: text values a form keeps between requests.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    String getBigObject(String key);

    void putBigObject(String key, String value);

    void removeBigObject(String key);
}
