// Stand-in for the host platform's entity API: the type of a form or entity read from its metadata,
// with the form's kind, the plug-ins it binds (form, list and operation plug-ins), whether its list
// is a tree list, and the classes of its controls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private String kind = "form";
    private String caption;
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final Map<String, List<String>> opPlugins = new LinkedHashMap<>();
    private boolean treeList;

    public MainEntityType(String name) {
        super(name);
    }

    /** bill, base (base data), form (dynamic form) or list. */
    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    /** Operation key to the operation plug-in classes bound to it. */
    public Map<String, List<String>> getOpPlugins() {
        return opPlugins;
    }

    /** Whether the entity's list is a tree list (a tree of groups beside the rows). */
    public boolean isTreeList() {
        return treeList;
    }

    public void setTreeList(boolean treeList) {
        this.treeList = treeList;
    }

    /** Control key to the simple name of its class. */
    public Map<String, String> getControls() {
        return controls;
    }
}
