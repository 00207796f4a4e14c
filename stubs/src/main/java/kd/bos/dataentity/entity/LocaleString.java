// Stand-in for the host platform's data entity API: a text in the current language.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    /** A text of several languages (language -> text): the Chinese one, else the first. */
    public static LocaleString fromMap(java.util.Map<String, Object> texts) {
        Object text = texts == null ? null : texts.getOrDefault("zh_CN", texts.isEmpty() ? null : texts.values().iterator().next());
        return new LocaleString(text == null ? null : text.toString());
    }

    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
