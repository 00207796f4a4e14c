// Stand-in for the host platform's spread (sheet) control. The sheet lives in the browser; the shell
// plays it. What the server invokes on it is printed ("data to KEY: {method, args}"); the control
// keeps the sheet's JSON as the browser would hold it: set by rebuildSpread, changed by cell values
// that the server or the user writes, rows appended or deleted. An event the sheet sends (the shell's "event KEY NAME ARGS")
// is posted here first: JSON array args are the changed cells, a JSON object the action's
// parameters; "getSpreadJson" with no args answers with the kept JSON.
package kd.bos.form.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;

@SuppressWarnings("unchecked")
public class Spread extends Control {

    private String spreadJson;
    private Map<String, Object> kept;
    private SpreadPostDataInfo postDataInfo = new SpreadPostDataInfo(null, null);

    public SpreadPostDataInfo getPostDataInfo() {
        return postDataInfo;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    /** The server invokes a method of the sheet in the browser. */
    public void invoke(String method, Object... args) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("method", method);
        call.put("args", args);
        // Only rebuildSpread, appendRows, deleteRow and the two cell-value methods change the kept
        // JSON. Any other method is only printed, although the sheet in the browser would apply
        // it.
        if ("rebuildSpread".equals(method)) {
            spreadJson = (String) args[0];
        } else if ("appendRows".equals(method) || "deleteRow".equals(method)) {
            resizeRows(method, args[0]);
        } else if ("updateCellValue".equals(method) || "updateCellsValue".equals(method)) {
            for (Object cell : (List<Object>) args[0]) {
                Map<String, Object> values = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(cell), LinkedHashMap.class);
                Object r = values.containsKey("r") ? values.get("r") : values.get("row");
                Object c = values.containsKey("c") ? values.get("c") : values.get("col");
                writeCell(r, c, values.containsKey("v") ? values.get("v") : values.get("value"));
            }
        }
        send("data to", SerializationUtils.toJsonString(call));
    }

    /** Adds rows at the end, or deletes the given rows (the rows below move up). */
    private void resizeRows(String method, Object arg) {
        Map<String, Object> sheet = firstSheet();
        Map<String, Object> data = (Map<String, Object>) sheet.computeIfAbsent("data", k -> new LinkedHashMap<>());
        Map<String, Object> table = (Map<String, Object>) data.computeIfAbsent("dataTable", k -> new LinkedHashMap<>());
        int rows = sheet.get("rowCount") == null ? 0 : Integer.parseInt(sheet.get("rowCount").toString());
        if ("appendRows".equals(method)) {
            sheet.put("rowCount", rows + ((Number) arg).intValue());
        } else {
            List<Integer> deleted = new ArrayList<>();
            for (Object row : (List<Object>) arg) {
                deleted.add(((Number) row).intValue());
            }
            Map<String, Object> kept = new LinkedHashMap<>();
            table.forEach((row, cells) -> {
                int index = Integer.parseInt(row);
                if (!deleted.contains(index)) {
                    kept.put(String.valueOf(index - (int) deleted.stream().filter(d -> d < index).count()), cells);
                }
            });
            table.clear();
            table.putAll(kept);
            sheet.put("rowCount", Math.max(0, rows - deleted.size()));
        }
        keep();
    }

    /** The sheet in the browser sends an event; returns the args as the server receives them. */
    public String post(String eventName, String args) {
        String text = args == null ? "" : args.trim();
        if ("getSpreadJson".equals(eventName)) {
            if (text.isEmpty()) {
                if (spreadJson == null) {
                    firstSheet();
                    keep();
                }
                return spreadJson;
            }
            Map<String, Object> answer = SerializationUtils.fromJsonString(text, LinkedHashMap.class);
            if (answer.containsKey("sheets")) {
                spreadJson = text;
            } else {
                firstSheet().putAll(answer);
                keep();
            }
            return spreadJson;
        }
        List<LinkedHashMap<String, Object>> values = null;
        LinkedHashMap<String, Object> params = null;
        if (text.startsWith("[")) {
            values = SerializationUtils.fromJsonString(text, ArrayList.class);
            for (Map<String, Object> cell : values) {
                writeCell(cell.get("r"), cell.get("c"), cell.get("v"));
            }
        } else if (text.startsWith("{")) {
            params = SerializationUtils.fromJsonString(text, LinkedHashMap.class);
        }
        postDataInfo = new SpreadPostDataInfo(values, params);
        return args;
    }

    /** Writes a value into the first sheet of the kept JSON. */
    private void writeCell(Object r, Object c, Object v) {
        Map<String, Object> sheet = firstSheet();
        Map<String, Object> data = (Map<String, Object>) sheet.computeIfAbsent("data", k -> new LinkedHashMap<>());
        Map<String, Object> table = (Map<String, Object>) data.computeIfAbsent("dataTable", k -> new LinkedHashMap<>());
        Map<String, Object> row = (Map<String, Object>) table.computeIfAbsent(String.valueOf(r), k -> new LinkedHashMap<>());
        Map<String, Object> cell = (Map<String, Object>) row.computeIfAbsent(String.valueOf(c), k -> new LinkedHashMap<>());
        cell.put("value", v);
        keep();
    }

    /**
     * The first sheet of the kept JSON, made when there is none; a sheet's own settings (such as
     * "selections") given without "sheets" go into it.
     */
    private Map<String, Object> firstSheet() {
        kept = spreadJson == null || spreadJson.trim().isEmpty() ? new LinkedHashMap<>()
                : SerializationUtils.fromJsonString(spreadJson, LinkedHashMap.class);
        Map<String, Object> sheets = (Map<String, Object>) kept.computeIfAbsent("sheets", k -> new LinkedHashMap<>());
        if (sheets.isEmpty()) {
            sheets.put("Sheet1", new LinkedHashMap<>());
        }
        return (Map<String, Object>) sheets.values().iterator().next();
    }

    private void keep() {
        spreadJson = SerializationUtils.toJsonString(kept);
    }
}
