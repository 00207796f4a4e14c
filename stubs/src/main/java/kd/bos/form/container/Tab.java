// Stand-in for the host platform's containers: a tab control; selecting a page reaches its listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        send("active tab of", tabKey);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** The user selects a page. */
    public boolean select(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener listener : tabSelectListeners) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
        return !tabSelectListeners.isEmpty();
    }
}
