// Stand-in for the host platform's script runtime map: keys are text, found whatever their case.
package kd.bos.kscript.runtime;

import java.util.HashMap;

public class CaseInSensitiveMap extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    private static String key(Object key) {
        return key == null ? null : key.toString().toUpperCase();
    }

    @Override
    public Object put(String key, Object value) {
        return super.put(key(key), value);
    }

    @Override
    public Object get(Object key) {
        return super.get(key(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(key(key));
    }

    @Override
    public Object remove(Object key) {
        return super.remove(key(key));
    }
}
