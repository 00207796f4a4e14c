/*
 * Null-tolerant readers for data model fields, map entries and list items, plus builders for form
 * and bill show parameters and a database self-check. Each typed getter fetches the raw value
 * through getDataModelData, getMapData or getListData. The value is then converted by the private
 * toBigDecimal, toBoolean or toTime helper. A missing source, key or value, or one that does not
 * convert, gives the default or null. Integer and long getters go through BigDecimal, so fractions
 * are truncated.
 */
package kd.mmc.phm.common.util;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.phm.common.consts.CommonConsts;

/**
 * 生产健康管理平台通用工具：数据模型、Map 取值与表单参数
 */
public class PHMUtils {

    private static final Log logger = LogFactory.getLog(PHMUtils.class);

    /** 生产健康管理平台的数据库路由 */
    public static final DBRoute phmDBRoute = CommonConsts.ROUTE_PHM;

    private PHMUtils() {
    }

    /**
     * 自检：数据库路由可用
     */
    public static void test() {
        // The handler reports whether the query returned a row, and that result is only logged.
        Boolean ok = DB.query(phmDBRoute, "SELECT 1", rs -> rs.next());
        logger.info("PHMUtils test, route " + phmDBRoute.getRouteKey() + ": " + ok);
    }

    public static boolean isEmptyList(List list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmptyMap(Map map) {
        return map == null || map.isEmpty();
    }

    /**
     * 创建表单显示参数
     */
    public static FormShowParameter createFormShowParameter(String formId, ShowType showType,
            Map params, CloseCallBack closeCallBack) {
        return ShowFormUtils.assembleShowFormParam(formId, params, closeCallBack, showType);
    }

    public static Object getDataModelData(IDataModel dm, String key) {
        // A null model, or a null or empty key, returns null without touching the model.
        return dm == null || key == null || key.isEmpty() ? null : dm.getValue(key);
    }

    public static String getDataModelStringData(IDataModel dm, String key) {
        return getDataModelStringData(dm, key, null);
    }

    public static String getDataModelStringData(IDataModel dm, String key, String defaultValue) {
        Object value = getDataModelData(dm, key);
        // Any non-null value is turned into text with toString, so numbers and objects come back
        // in their printed form.
        return value == null ? defaultValue : value.toString();
    }

    public static Boolean getDataModelBooleanData(IDataModel dm, String key) {
        // There is no default here, so a missing value gives null; conversion follows toBoolean.
        return toBoolean(getDataModelData(dm, key), null);
    }

    public static Integer getDataModelIntegerData(IDataModel dm, String key) {
        return getDataModelIntegerData(dm, key, null);
    }

    public static Integer getDataModelIntegerData(IDataModel dm, String key, Integer defaultValue) {
        BigDecimal value = getDataModelBigDecimalData(dm, key);
        // intValue truncates, so a stored 7.9 gives 7; a value that is not numeric gives the
        // default.
        return value == null ? defaultValue : Integer.valueOf(value.intValue());
    }

    public static BigDecimal getDataModelBigDecimalData(IDataModel dm, String key) {
        return getDataModelBigDecimalData(dm, key, null);
    }

    public static BigDecimal getDataModelBigDecimalData(IDataModel dm, String key, BigDecimal defaultValue) {
        return toBigDecimal(getDataModelData(dm, key), defaultValue);
    }

    public static Timestamp getDataModelTimestampData(IDataModel dm, String key) {
        // Only Date or number values convert; text dates give null.
        Long time = toTime(getDataModelData(dm, key));
        return time == null ? null : new Timestamp(time);
    }

    /**
     * 单据的打开参数
     */
    public static BillShowParameter createBillShowParameter(String formId, ShowType showType, OperationStatus status,
            Object pkId, Map params, CloseCallBack closeCallBack) {
        BillShowParameter bsp = ShowFormUtils.assembleShowBillParam(formId, pkId, params, closeCallBack, showType);
        // Sets the operation status the bill opens with, on top of what assembleShowBillParam
        // built.
        bsp.setStatus(status);
        return bsp;
    }

    /** 列表中下标处的元素，下标越界时为 null */
    public static Object getListData(List list, int index) {
        // A null list, a negative index or an index past the end gives null instead of throwing.
        return list == null || index < 0 || index >= list.size() ? null : list.get(index);
    }

    public static Map getListMapData(List list, int index) {
        return getListMapData(list, index, null);
    }

    public static Map getListMapData(List list, int index, Map defaultValue) {
        Object value = getListData(list, index);
        // An element that is not a map also gives the default, not only a missing one.
        return value instanceof Map ? (Map) value : defaultValue;
    }

    public static Object getMapData(Map map, String key) {
        return map == null ? null : map.get(key);
    }

    public static String getMapStringData(Map map, String key) {
        return getMapStringData(map, key, null);
    }

    public static String getMapStringData(Map map, String key, String defaultValue) {
        Object value = getMapData(map, key);
        return value == null ? defaultValue : value.toString();
    }

    public static BigDecimal getMapBigDecimalData(Map map, String key) {
        return getMapBigDecimalData(map, key, null);
    }

    public static BigDecimal getMapBigDecimalData(Map map, String key, BigDecimal defaultValue) {
        return toBigDecimal(getMapData(map, key), defaultValue);
    }

    public static Boolean getMapBooleanData(Map map, String key) {
        return getMapBooleanData(map, key, null);
    }

    public static Boolean getMapBooleanData(Map map, String key, Boolean defaultValue) {
        return toBoolean(getMapData(map, key), defaultValue);
    }

    public static Integer getMapIntegerData(Map map, String key) {
        return getMapIntegerData(map, key, null);
    }

    public static Integer getMapIntegerData(Map map, String key, Integer defaultValue) {
        BigDecimal value = getMapBigDecimalData(map, key);
        return value == null ? defaultValue : Integer.valueOf(value.intValue());
    }

    public static Long getMapLongData(Map map, String key) {
        BigDecimal value = getMapBigDecimalData(map, key);
        // This getter has no default: a missing or non-numeric value gives null, and a fraction is
        // truncated, so 12.9 gives 12.
        return value == null ? null : Long.valueOf(value.longValue());
    }

    public static List getMapListData(Map map, String key) {
        return getMapListData(map, key, null);
    }

    public static List getMapListData(Map map, String key, List defaultValue) {
        Object value = getMapData(map, key);
        // A present value of another type counts as missing and gives the default.
        return value instanceof List ? (List) value : defaultValue;
    }

    public static Map getMapMapData(Map map, String key) {
        return getMapMapData(map, key, null);
    }

    public static Map getMapMapData(Map map, String key, Map defaultValue) {
        Object value = getMapData(map, key);
        return value instanceof Map ? (Map) value : defaultValue;
    }

    public static Set getMapSetData(Map map, String key) {
        return getMapSetData(map, key, null);
    }

    /** 集合值；列表等其他集合转为 Set */
    public static Set getMapSetData(Map map, String key, Set defaultValue) {
        Object value = getMapData(map, key);
        if (value instanceof Set) {
            // An existing Set is returned as it is, not copied.
            return (Set) value;
        }
        // Other collections are copied into a LinkedHashSet, which keeps first-seen order and
        // drops repeats, so [a, b, a] becomes {a, b}.
        return value instanceof Collection ? new LinkedHashSet((Collection) value) : defaultValue;
    }

    public static Date getMapDateData(Map map, String key) {
        Long time = toTime(getMapData(map, key));
        return time == null ? null : new Date(time);
    }

    public static Time getMapTimeData(Map map, String key) {
        Long time = toTime(getMapData(map, key));
        return time == null ? null : new Time(time);
    }

    public static Timestamp getMapTimestampData(Map map, String key) {
        Long time = toTime(getMapData(map, key));
        return time == null ? null : new Timestamp(time);
    }

    private static BigDecimal toBigDecimal(Object value, BigDecimal defaultValue) {
        // A BigDecimal passes through unchanged; other values are parsed from their trimmed text,
        // so " 3.50 " gives 3.50 and "abc" gives the default.
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null) {
            return defaultValue;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static Boolean toBoolean(Object value, Boolean defaultValue) {
        if (value == null || value instanceof Boolean) {
            return value == null ? defaultValue : (Boolean) value;
        }
        if (value instanceof Number) {
            // Any number that is nonzero after intValue truncation is true, so 0.5 counts as
            // false.
            return ((Number) value).intValue() != 0;
        }
        // Text is true only for "1" or "true" in any case; any other text is false, not the
        // default.
        return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    /** 日期或毫秒数的毫秒数，其他为 null */
    private static Long toTime(Object value) {
        if (value instanceof Date) {
            // Date subclasses such as Timestamp also match here.
            return ((Date) value).getTime();
        }
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : null;
    }
}
