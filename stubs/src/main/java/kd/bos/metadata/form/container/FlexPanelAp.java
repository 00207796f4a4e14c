// Stand-in for the host platform's form metadata: a flex panel, laid out by the browser.
package kd.bos.metadata.form.container;

import java.util.Map;

import kd.bos.form.container.Container;

public class FlexPanelAp extends ContainerAp<Container> {

    private String alignItems;
    private String justifyContent;

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> meta = super.createControl();
        meta.put("alignItems", alignItems);
        meta.put("justifyContent", justifyContent);
        return meta;
    }

    @Override
    protected Container newControl() {
        return new Container();
    }
}
