/*
 * Caches at most one object per entity name, because the cache slot key is the entity name alone.
 * The id passed to the getters matters only when that slot is empty. Data-entity state is written
 * and read on both sides, so a restored object keeps the state it was stored with.
 */
package kd.mmc.phm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 页面缓存中的数据对象（以实体标识为键，保留数据状态）：缓存中没有时按 id 从库中加载并缓存。
 */
public class DataEntityCacheUtil {

    private DataEntityCacheUtil() {
    }

    /** The cached object of the entity, else the stored one of that id (then cached), else null. */
    public static DynamicObject getDataEntry(IPageCache pageCache, String entityName, Long id) {
        String text = getDataEntryString(pageCache, entityName, id);
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        DataEntityDeserializerOption option = new DataEntityDeserializerOption();
        // Must match the option in storeDataEntry, or the stored state is not restored.
        option.setIncludeDataEntityState(true);
        return (DynamicObject) DataEntitySerializer.deSerializerFromString(text, EntityMetadataCache.getDataEntityType(entityName), option);
    }

    /** The serialized text of what getDataEntry gives, or null. */
    public static String getDataEntryString(IPageCache pageCache, String entityName, Long id) {
        String text = pageCache.get(entityName);
        // Returns a cached object even when its id differs from id. A null or zero id skips the
        // database, so an unsaved object can come only from the cache.
        if (StringUtils.isEmpty(text) && id != null && id != 0) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, entityName);
            if (stored != null) {
                text = storeDataEntry(pageCache, stored);
            }
        }
        return text;
    }

    /** Caches the object under its entity's name, with its state. */
    public static String storeDataEntry(IPageCache pageCache, DynamicObject dataEntity) {
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeDataEntityState(true);
        String text = DataEntitySerializer.serializerToString(dataEntity, option);
        // Uses the object's own entity name as the key, which must equal the name that the getters
        // are called with.
        pageCache.put(dataEntity.getDataEntityType().getName(), text);
        return text;
    }

    public static void deleteDataEntity(IPageCache pageCache, String entityName) {
        pageCache.remove(entityName);
    }
}
