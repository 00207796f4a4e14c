/*
 * Converts between objects and JSON text with one shared Jackson ObjectMapper, and wraps every
 * read or write failure in a KDBizException whose message names the method.
 */
package kd.mmc.phm.common.util;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDBizException;
import kd.mmc.phm.common.info.ComponentInfo;

/**
 * JSON 与对象的相互转换
 */
public class JsonUtil {

    /**
     * One mapper is reused by all calls; Jackson mappers can be shared across threads once
     * configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtil() {
    }

    /**
     * 对象转为 JSON 字符串
     */
    public static String toJsonString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (IOException e) {
            throw new KDBizException("toJsonString :" + e.getMessage());
        }
    }

    /**
     * JSON 字符串转为指定类型的对象，空串得到 null
     */
    public static <T> T fromJsonString(String json, Class<T> clazz) {
        // Null or whitespace-only text returns null instead of failing.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw new KDBizException("fromJsonString :" + e.getMessage());
        }
    }

    /**
     * 设计器缓存的组件信息 JSON 转为组件 id -> 组件信息
     */
    public static Map<String, ComponentInfo> fromJsonStringByComponentInfo(String json) {
        try {
            // The TypeReference keeps the generic type, so values come back as ComponentInfo, and
            // LinkedHashMap keeps components in the order they appear in the JSON.
            return MAPPER.readValue(json, new TypeReference<LinkedHashMap<String, ComponentInfo>>() {
            });
        } catch (IOException e) {
            throw new KDBizException("fromJsonString :" + e.getMessage());
        }
    }
}
