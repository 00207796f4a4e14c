// Stand-in for the host platform's form metadata: a container and the controls it holds; both its
// description and its runtime control hold those of its items.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public abstract class ContainerAp<T extends Container> extends ControlAp<T> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> meta = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp<?> item : items) {
            children.add(item.createControl());
        }
        meta.put("items", children);
        return meta;
    }

    @Override
    public Control buildRuntimeControl() {
        Container container = (Container) super.buildRuntimeControl();
        for (ControlAp<?> item : items) {
            container.getItems().add(item.buildRuntimeControl());
        }
        return container;
    }
}
