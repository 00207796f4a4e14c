// Stand-in for the host platform's form metadata: a page of a tab control, built at run time.
package kd.bos.metadata.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPageAp {

    private String key;
    private LocaleString name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
