package kd.mmc.phm.common.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 生产健康管理平台通用工具：数据模型、Map 取值与表单参数
 */
public class PHMUtils {

    private static final Log logger = LogFactory.getLog(PHMUtils.class);

    /** 生产健康管理平台的数据库路由 */
    public static final DBRoute phmDBRoute = DBRoute.of("phm");

    private PHMUtils() {
    }

    /**
     * 自检：数据库路由可用
     */
    public static void test() {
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
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(showType);
        if (params != null) {
            fsp.setCustomParams(params);
        }
        fsp.setCloseCallBack(closeCallBack);
        return fsp;
    }

    public static Object getDataModelData(IDataModel dm, String key) {
        return dm == null || key == null || key.isEmpty() ? null : dm.getValue(key);
    }

    public static String getDataModelStringData(IDataModel dm, String key) {
        return getDataModelStringData(dm, key, null);
    }

    public static String getDataModelStringData(IDataModel dm, String key, String defaultValue) {
        Object value = getDataModelData(dm, key);
        return value == null ? defaultValue : value.toString();
    }

    public static Boolean getDataModelBooleanData(IDataModel dm, String key) {
        Object value = getDataModelData(dm, key);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    public static Integer getDataModelIntegerData(IDataModel dm, String key) {
        return getDataModelIntegerData(dm, key, null);
    }

    public static Integer getDataModelIntegerData(IDataModel dm, String key, Integer defaultValue) {
        BigDecimal value = getDataModelBigDecimalData(dm, key);
        return value == null ? defaultValue : Integer.valueOf(value.intValue());
    }

    public static BigDecimal getDataModelBigDecimalData(IDataModel dm, String key) {
        return getDataModelBigDecimalData(dm, key, null);
    }

    public static BigDecimal getDataModelBigDecimalData(IDataModel dm, String key, BigDecimal defaultValue) {
        Object value = getDataModelData(dm, key);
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

    public static Timestamp getDataModelTimestampData(IDataModel dm, String key) {
        Object value = getDataModelData(dm, key);
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return value instanceof Number ? new Timestamp(((Number) value).longValue()) : null;
    }

    public static String getMapStringData(Map map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? null : value.toString();
    }
}
