// Stand-in for the host platform's client proxy: what is sent straight to the browser is printed.
package kd.bos.form;

public interface IClientViewProxy {

    void setEntryProperty(String key, String property, Object value);
}
