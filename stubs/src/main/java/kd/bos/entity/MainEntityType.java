// Stand-in for the host platform's entity API: the type of a form or entity read from its metadata,
// with the form's kind, the plug-ins it binds (form, list and operation plug-ins), whether its list
// is a tree list, the classes of its controls, and its entries by name.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    private String kind = "form";
    private String caption;
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final Map<String, String> lists = new LinkedHashMap<>();
    private final Map<String, List<String>> containers = new LinkedHashMap<>();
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

    /** List control key to the entity it lists. */
    public Map<String, String> getLists() {
        return lists;
    }

    /** Container key to the keys of the controls in it. */
    public Map<String, List<String>> getContainers() {
        return containers;
    }

    /** Operation key to the operation plug-in classes bound to it. */
    public Map<String, List<String>> getOpPlugins() {
        return opPlugins;
    }

    /** The entity itself and its entries and sub-entries, by name. */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        addEntries(this, entities);
        return entities;
    }

    private static void addEntries(DynamicObjectType type, Map<String, DynamicObjectType> entities) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                entities.put(property.getName(), ((EntryProp) property).getItemType());
                addEntries(((EntryProp) property).getItemType(), entities);
            }
        }
    }
}
