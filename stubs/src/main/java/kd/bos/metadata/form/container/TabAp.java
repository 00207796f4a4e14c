// Stand-in for the host platform's form metadata: a tab control built at run time; createControl
// gives the metadata the view sends to the browser.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Unlike the platform's tab metadata, this stub holds only a key, name, grow, slide flag and
 * pages, and its createControl describes nothing else.
 */
public class TabAp {

    private String key;
    private LocaleString name;
    private int grow;
    private boolean canSlide;
    private final List<TabPageAp> items = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setCanSlide(boolean canSlide) {
        this.canSlide = canSlide;
    }

    public List<TabPageAp> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("name", name == null ? null : name.toString());
        control.put("grow", grow);
        control.put("canSlide", canSlide);
        List<Map<String, Object>> pages = new ArrayList<>();
        for (TabPageAp item : items) {
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("key", item.getKey());
            page.put("name", item.getName() == null ? null : item.getName().toString());
            pages.add(page);
        }
        control.put("items", pages);
        return control;
    }
}
