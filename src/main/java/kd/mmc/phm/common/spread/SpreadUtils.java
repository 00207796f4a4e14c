package kd.mmc.phm.common.spread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 表格位置与表格 JSON 的工具：位置 "B3" 为第1列（从0起）、第2行（从0起）。
 */
public class SpreadUtils {

    private SpreadUtils() {
    }

    /** The column letters of a column index: 0 is A, 25 is Z, 26 is AA. */
    public static String int2pos(int col) {
        StringBuilder letters = new StringBuilder();
        // Bijective base 26: col 27 gives n = 28, digit B then A, so "AB". A negative column gives
        // an empty string.
        for (int n = col + 1; n > 0; n = (n - 1) / 26) {
            letters.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return letters.toString();
    }

    /** The position of a cell: xy2Pos(1, 2) is "B3". */
    public static String xy2Pos(int col, int row) {
        return int2pos(col) + (row + 1);
    }

    /** The column index of a position: "B3" gives 1. */
    public static int pos2X(String pos) {
        int col = 0;
        // Upper-cased first because each letter is counted from 'A'. Reading stops at the first
        // non-letter, so "ab12" gives 27 and text with no letters gives -1.
        for (char ch : pos.trim().toUpperCase().toCharArray()) {
            if (!Character.isLetter(ch)) {
                break;
            }
            col = col * 26 + (ch - 'A' + 1);
        }
        return col - 1;
    }

    /** The row index of a position: "B3" gives 2. */
    public static int pos2Y(String pos) {
        // Only leading letters are stripped. A missing or non-numeric row part throws
        // NumberFormatException.
        return Integer.parseInt(pos.trim().replaceAll("^[A-Za-z]+", "")) - 1;
    }

    /**
     * The sheet's JSON as the client sent it, in plain JSON text: a JSON string holding the JSON
     * is unwrapped. Empty text gives null.
     */
    public static String convertSpreadJson(String spreadJson) {
        Map<String, Object> spreadObject = parseSpreadJson(spreadJson);
        return spreadObject == null ? null : SerializationUtils.toJsonString(spreadObject);
    }

    /** The sheet's JSON as a map, a JSON string holding the JSON unwrapped; empty text gives null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parseSpreadJson(String spreadJson) {
        if (StringUtils.isBlank(spreadJson)) {
            return null;
        }
        String json = spreadJson.trim();
        // A leading quote means the JSON was sent as a JSON string. The first decode yields the
        // inner text, which is then parsed as a map.
        if (json.startsWith("\"")) {
            json = SerializationUtils.fromJsonString(json, String.class);
        }
        return SerializationUtils.fromJsonString(json, LinkedHashMap.class);
    }

    /** The active sheet of the sheet's JSON (its rowCount, columnCount, data...), empty when there is none. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getSheetData(String spreadJson) {
        if (StringUtils.isBlank(spreadJson)) {
            return new LinkedHashMap<>();
        }
        Map<String, Object> sheet = SpreadPraseUtil.getActiveSheet(SpreadPraseUtil.getSpreadObject(spreadJson));
        return sheet == null ? new LinkedHashMap<>() : sheet;
    }

    /** The context-menu items every sheet of the app hides. */
    public static List<String> getDefaultHiddenMenuItems() {
        // Returns a new mutable list on every call, so callers may add items without affecting
        // other callers.
        return new ArrayList<>(Arrays.asList("insertSheet", "deleteSheet", "hideSheet", "unhideSheet", "sheetTabColor"));
    }

    /** The toolbar items every sheet of the app locks. */
    public static List<String> getDefaultLockToolbarItems() {
        return new ArrayList<>(Arrays.asList("InsertSheet", "DeleteSheet", "FrozenSheets"));
    }
}
