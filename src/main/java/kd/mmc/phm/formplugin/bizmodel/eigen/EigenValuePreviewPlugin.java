/*
 * Shows eigenvalue data passed in custom parameters as a grid whose columns are created at runtime
 * from the "sortedColLabels" list. loadCustomControlMetas sends the generated column metadata to
 * the client. getEntityType clones the entity type, adds one text property per label to
 * "entryentity" and rebuilds the grid controls. createNewData adds one entry row per element of
 * "datas.rows", converting timestamps and decimals to text. Each step does nothing when no custom
 * parameters are passed. Each row array must list its values in label order, because values are
 * matched to columns by index.
 */
package kd.mmc.phm.formplugin.bizmodel.eigen;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.mmc.phm.common.enums.VType;

/**
 * 特征值查看
 */
public class EigenValuePreviewPlugin extends AbstractFormPlugin {

    /**
     * SimpleDateFormat keeps mutable state while formatting, so each thread gets its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> DATETIME_FORMAT =
        ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams.isEmpty()) {
            // 没有数据，不处理
            return;
        }

        // Only the "columns" part of the generated entry control is sent, under the id
        // "entryentity", so the client grid shows one column per label.
        EntryAp entryAp = createDynamicEntryAp(formShowParameter);
        Map<String, Object> entryMap = Maps.newHashMapWithExpectedSize(2);
        entryMap.put("id", "entryentity");
        entryMap.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(entryMap);
    }

    /**
     * 根据传入参数,动态获取实体类型
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams.isEmpty()) {
            // 没有数据，不处理
            return;
        }

        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // The label properties are registered on a clone, and that clone becomes the entity
            // type for this form.
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("CloneNotSupported", exp.getMessage()));
        }

        EntryType entryType = (EntryType)newMainType.getAllEntities().get("entryentity");

        JSONArray sortedColLabels = (JSONArray)customParams.get("sortedColLabels");
        for (Object sortedColLabel : sortedColLabels) {
            String key = sortedColLabel.toString();
            TextProp textProp = new TextProp();
            textProp.setName(key);
            textProp.setDisplayName(new LocaleString(key));
            // The added properties are marked to be ignored by the database, so these columns
            // exist only for display.
            textProp.setDbIgnore(true);
            entryType.registerSimpleProperty(textProp);
        }

        e.setNewEntityType(newMainType);

        // After the new entity type is set, the grid controls are rebuilt so the view columns
        // match the registered properties.
        addItmes(view, formShowParameter);
    }

    // 创建新数据
    public void createNewData(BizDataEventArgs e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams.isEmpty()) {
            // 没有数据，不处理
            return;
        }

        // The model's data entity type already includes the label properties registered in
        // getEntityType, so each label can be set as a field.
        DynamicObject dataEntity = new DynamicObject(getModel().getDataEntityType());
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");

        // 单据体列的id
        JSONArray sortedColLabels = (JSONArray)customParams.get("sortedColLabels");
        // 每个列数据的类型
        JSONObject colTypes = (JSONObject)customParams.get("colTypes");
        // 特征值数据
        JSONObject datas = (JSONObject)customParams.get("datas");
        // 特征值数据的行数据
        JSONArray rows = datas.getJSONArray("rows");

        // 给单据体填值
        for (Object row : rows) {
            JSONArray rowData = (JSONArray)row;
            // Each element of "rows" becomes one entry row, and each of its values is matched by
            // position to a label.
            DynamicObject dynamicObject = collection.addNew();

            int sortedColLabelsSize = sortedColLabels.size();
            for (int i = 0; i < sortedColLabelsSize; i++) {
                Object sortedColLabel = sortedColLabels.get(i);
                String sortedColLabelStr = sortedColLabel.toString();

                // The value at position i goes to the i-th label; a row with fewer values than
                // labels fails when its values are read.
                dynamicObject.set(sortedColLabelStr, convertValue(rowData, sortedColLabelStr, colTypes, i));
            }
        }

        e.setDataEntity(dataEntity);
    }

    // 对值进行转换：日期格式，科学计数法
    private Object convertValue(JSONArray data, String sortedColLabelStr, JSONObject colTypes, int index) {
        Object value = data.get(index);
        // A Long is formatted as a date-time only when its column type is TIMESTAMP; other Longs
        // stay numbers. A BigDecimal becomes plain text without trailing zeros, so 1.500 shows as
        // "1.5" and 1.2300E+3 shows as "1230".
        if (value instanceof Long) {
            // 时间戳，格式化
            String colType = colTypes.getString(sortedColLabelStr);
            if (VType.TIMESTAMP.name().equals(colType)) {
                value = DATETIME_FORMAT.get().format(new Date((Long)value));
            }
        } else if (value instanceof BigDecimal) {
            value = ((BigDecimal)value).stripTrailingZeros().toPlainString();
        }
        return value;
    }

    // 添加新控件
    private void addItmes(IFormView view, FormShowParameter formShowParameter) {
        EntryGrid entryGrid = getControl("entryentity");
        // 构造单据体APs
        EntryAp entryAp = createDynamicEntryAp(formShowParameter);
        // 展示
        Container newContainer = (Container)entryAp.buildRuntimeControl();
        List<Control> newItems = newContainer.getItems();
        for (Control item : newItems) {
            // The new controls are bound to the current view before they replace the grid's old
            // children.
            item.setView(view);
        }
        List<Control> items = entryGrid.getItems();
        // 注意：清除原来的控件，避免重复列添加
        items.clear();
        items.addAll(newItems);
    }

    // 构造单据体APs
    private EntryAp createDynamicEntryAp(FormShowParameter formShowParameter) {
        String entityId = MetadataDao.getIdByNumber(formShowParameter.getFormId(), MetaCategory.Entity);
        FormMetadata formmeta = (FormMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
        EntityMetadata entitymeta = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        formmeta.bindEntityMetadata(entitymeta);// 不绑定实体无法完成后续控件创建

        EntryAp entryAp = null;
        for (ControlAp<?> item : formmeta.getItems()) {
            if ("entryentity".equals(item.getKey())) {
                entryAp = (EntryAp)item;
                break;
            }
        }
        // If the form metadata has no "entryentity" control, a bare entry control with that key is
        // created so the columns still have a parent.
        if (entryAp == null) {
            entryAp = new EntryAp();
            entryAp.setKey("entryentity");
        }
        List<String> sortedColLabels = (List<String>)formShowParameter.getCustomParam("sortedColLabels");

        List<ControlAp<?>> items = entryAp.getItems();
        // One text column is added per label, with the label used as the id, key and display name,
        // after any columns the entry control already has.
        for (String sortedColLabel : sortedColLabels) {
            EntryFieldAp entryFieldAp = new EntryFieldAp();
            entryFieldAp.setId(sortedColLabel);
            entryFieldAp.setKey(sortedColLabel);
            entryFieldAp.setName(new LocaleString(sortedColLabel));

            TextField textField = new TextField();
            textField.setId(sortedColLabel);
            textField.setKey(sortedColLabel);
            entryFieldAp.setField(textField);

            items.add(entryFieldAp);
        }
        return entryAp;
    }

}
