// Part of the host platform's stand-in: reads the form and entity metadata files
// (metadata/<number>.json on the class path) into MainEntityTypes.
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;

public final class Metadata {

    static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    private static final String[] KEY_COLUMNS = {"fid", "fentryid", "fdetailid"};

    private Metadata() {
    }

    /** The type of a form or entity, or null when it has no metadata file. */
    public static synchronized MainEntityType get(String number) {
        if (!TYPES.containsKey(number)) {
            TYPES.put(number, read(number));
        }
        return TYPES.get(number);
    }

    public static MainEntityType require(String number) {
        MainEntityType type = get(number);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for " + number);
        }
        return type;
    }

    /** The numbers of every metadata file on the class path. */
    public static List<String> numbers() {
        TreeSet<String> numbers = new TreeSet<>();
        try {
            Enumeration<URL> folders = Metadata.class.getClassLoader().getResources("metadata");
            while (folders.hasMoreElements()) {
                File[] files = new File(folders.nextElement().toURI()).listFiles();
                for (File file : files == null ? new File[0] : files) {
                    if (file.getName().endsWith(".json")) {
                        numbers.add(file.getName().substring(0, file.getName().length() - 5));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("metadata folder unreadable", e);
        }
        return new ArrayList<>(numbers);
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType read(String number) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                return null;
            }
            Map<String, Object> json = JSON.readValue(in, LinkedHashMap.class);
            MainEntityType type = new MainEntityType(number);
            type.setKind(String.valueOf(json.getOrDefault("kind", "form")));
            type.setCaption((String) json.get("caption"));
            type.setOpen("form".equals(type.getKind()));
            type.getPlugins().addAll((List<String>) json.getOrDefault("plugins", new ArrayList<>()));
            type.getListPlugins().addAll((List<String>) json.getOrDefault("listPlugins", new ArrayList<>()));
            type.getOpPlugins().putAll((Map<String, List<String>>) json.getOrDefault("opPlugins", new LinkedHashMap<>()));
            type.setTreeList(Boolean.TRUE.equals(json.get("treeList")));
            type.getControls().putAll((Map<String, String>) json.getOrDefault("controls", new LinkedHashMap<>()));
            type.getLists().putAll((Map<String, String>) json.getOrDefault("lists", new LinkedHashMap<>()));
            type.getContainers().putAll((Map<String, List<String>>) json.getOrDefault("containers", new LinkedHashMap<>()));
            build(type, json, (String) json.getOrDefault("table", "t_" + number), 0);
            return type;
        } catch (IOException e) {
            throw new IllegalStateException("metadata of " + number + " unreadable", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void build(DynamicObjectType type, Map<String, Object> json, String table, int level) {
        type.setAlias(table);
        // A dynamic form (an open type) is not stored: its header has no key, its entry rows do.
        if (level > 0 || !type.isOpen()) {
            type.registerProperty(new PKFieldProp(KEY_COLUMNS[level]));
        }
        if (level > 0) {
            FieldProp seq = new FieldProp("seq", "integer");
            type.registerProperty(seq);
        }
        Map<String, Object> fields = (Map<String, Object>) json.getOrDefault("fields", new LinkedHashMap<>());
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            type.registerProperty(field(type, field.getKey(), field.getValue(), table));
        }
        Map<String, Object> entries = (Map<String, Object>) json.getOrDefault("entries", new LinkedHashMap<>());
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            Map<String, Object> entryJson = (Map<String, Object>) entry.getValue();
            DynamicObjectType rowType = new EntryType(entry.getKey());
            rowType.setOpen(type.isOpen());
            rowType.setParentType(type);
            build(rowType, entryJson, (String) entryJson.getOrDefault("table", table + "_" + entry.getKey()), level + 1);
            type.registerProperty(new EntryProp(entry.getKey(), rowType));
        }
    }

    @SuppressWarnings("unchecked")
    private static kd.bos.dataentity.metadata.dynamicobject.DynamicProperty field(DynamicObjectType owner,
            String name, Object spec, String table) {
        Map<String, Object> json = spec instanceof Map ? (Map<String, Object>) spec : new LinkedHashMap<>();
        String kind = spec instanceof Map ? (String) json.get("type") : (String) spec;
        if ("mulbasedata".equals(kind)) {
            DynamicObjectType itemType = new DynamicObjectType(name);
            itemType.setAlias((String) json.getOrDefault("table", table + "_" + name));
            itemType.setParentType(owner);
            itemType.registerProperty(new PKFieldProp("fpkid"));
            BasedataProp ref = new BasedataProp("fbasedataid", (String) json.get("entity"));
            ref.setColumn("fbasedataid");
            itemType.registerProperty(ref);
            return new MulBasedataProp(name, itemType, (String) json.get("entity"));
        }
        FieldProp field = "basedata".equals(kind) ? new BasedataProp(name, (String) json.get("entity"))
                : new FieldProp(name, kind);
        if (json.get("items") instanceof Map) {
            field.getComboItems().putAll((Map<String, String>) json.get("items"));
        }
        if (json.containsKey("column")) {
            field.setColumn((String) json.get("column"));
        }
        field.setDefValue(json.get("default"));
        if (json.get("caption") != null) {
            field.setDisplayName(new kd.bos.dataentity.entity.LocaleString((String) json.get("caption")));
        }
        field.setMustInput(Boolean.TRUE.equals(json.get("mustInput")));
        return field;
    }
}
