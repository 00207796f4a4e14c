/*
 * This plugin drives an edit form that maps source tables, reached through data links, onto the
 * fields of a chosen target data table. Double-clicking a source-table cell caches the row's
 * current link and table in the page cache, then opens a picker. Its closed callback writes the
 * chosen table back, and comparing old with new decides whether field-mapping rows are added,
 * removed, or both. The target table's record is serialized into the page cache under the
 * destField key; that JSON feeds the destination combo, manual destination lookup and automatic
 * source-to-destination matching. Other handlers keep the main-table flag on one source row,
 * filter several F7 pickers, and pass script text to and from a script editor form.
 */
package kd.mmc.phm.formplugin.basemanager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.phm.common.util.FormOpener;

/**
 * 元数据编辑插件
 *
 */
public class MetaDataEditPlugin extends AbstractFormPlugin
        implements BeforeF7SelectListener, AfterF7SelectListener, CellClickListener {
    // region 变量区
    private static final String PROP_TABLECONTENT = "tablecontent";
    private static final String PROP_STANDARD = "standard";
    private static final String PROP_TABLEGROUP = "tablegroup";
    private static final String PROP_GROUPSTANDARD = "groupstandard";
    private static final String PROP_TARGETDATATABLE = "targetdatatable";
    private static final String ENTITY_DATATABLE = "phm_datatable";
    private static final String DESTFIELDINFO = "destField";
    private static final String FIELD = "field";
    private static final String MASTERID = "masterid";
    private static final String PROP_ISMAINTABLE = "ismaintable";

    private static final String PROP_SOURCETABLE = "sourcetable";
    private static final String PROP_LINK = "link";
    private static final String PROP_APILINK = "apilink";

    private static final String PROP_REMARK = "remark";
    private static final String PROP_SCRIPT = "script";
    private static final String PROP_RESULT_JST = "result_jst";
    private static final String PROP_GET_SCRIPT = "get_script";
    private static final String PROP_GET_SRCTABLE = "get_srctable";
    private static final String PROP_PARAM_JST = "param_jst";
    private static final String PROP_SRCTABLE = "srctable";
    private static final String PROP_FIELDLINK = "fieldlink";
    private static final String PROP_SRC_TABLE = "src_table";
    /**
     * Used both as a page cache key read by getDefaultUseOrg and as the custom parameter name
     * handed to the target table picker.
     */
    private static final String PGCACHE_CREATEORG = "createOrg";
    private static final String MAINENTITY = "phm_metadatamanager";
    private static final String PROP_FIELDNAME = "fieldname";
    // 回调参数中的行号和字段标识
    private static final String ROW = "$row";
    private static final String TYPE = "$type";
    // 源表实体
    private static final String ENTRY_ISC_DATA_SOURCE = "isc_data_source";
    private static final String ENTRY_ISC_METADATA_SCHEMA = "isc_metadata_schema";
    private static final String PROP_ISC_DATASRCID = "isc_ds_id";
    private static final String PROP_TABLE = "table";
    private static final String PROP_FULLNAME = "fullname";
    /**
     * Page cache keys holding the source row's table key, table name and link number as they were
     * before an edit; cacheOldData writes them, and the source-table handlers and delColInfo read
     * them.
     */
    private static final String CACHE_OLDTABLE = "oldtable";
    private static final String CACHE_OLDTABLENAME = "oldtablename";
    private static final String CACHE_OLDLINKNUM = "oldlinknum";

    private static final String PROP_SRCTABLENAME = "srctablename";
    private static final String PROP_NUMBER = "number";
    private static final String PROP_ENTRYENTITY = "entryentity";
    private static final String PROP_DESTFIELDNAME = "destfieldname";
    private static final String PROP_DESTFIELDTYPE = "destfieldtype";
    private static final String PROP_DESTPKFIELD = "destpkfield";

    // endregion

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Both handlers read only the first ChangeData entry, so they assume one changed row per
        // event.
        String fieldKey = e.getProperty().getName();
        ChangeData[] cd = e.getChangeSet();
        if (fieldKey.equalsIgnoreCase(DESTFIELDINFO)) {
            setBaseInfo(cd);
        } else if (fieldKey.equalsIgnoreCase(PROP_ISMAINTABLE)) {
            pkCheck(cd);
        }
    }

    // region 源表相关处理
    private void doAfterSrcTableChange(int index) {
        // oldTable was cached by tableF7 before the picker opened, and newTable is what
        // writeBackTable has just stored on the row.
        Object oldTable = getPageCache().get(CACHE_OLDTABLE);
        Object newTable = getModel().getValue(PROP_SRCTABLE, index);
        // Example: old empty and new "orders" gives 1; old "orders" and new empty gives 2;
        // "orders" to "items" gives 3; "orders" to "orders" gives 4, which matches no branch and
        // leaves mappings untouched.
        int op = getOp(oldTable, newTable);
        // 新增
        if (op == 1 && !srcTableCheck(index, op)) {
            addSrcField(index);
        } else if (op == 2) {
            delColInfo(oldTable.toString());
        } else if (op == 3 && !srcTableCheck(index, op)) {
            delColInfo(oldTable.toString());
            addSrcField(index);
        }
    }

    /**
     * Maps a before and after cell value to an action code: 0 nothing, 1 added, 2 removed, 3
     * replaced, 4 unchanged.
     */
    private int getOp(Object oldValue, Object newValue) {
        if (StringUtils.isEmpty(oldValue) && StringUtils.isEmpty(newValue)) {
            // 都为空不做处理
            return 0;
        }
        if (StringUtils.isEmpty(oldValue) && !StringUtils.isEmpty(newValue)) {
            // newValue不为空隐含oldvalue为空，新增行
            return 1;
        }

        if (!StringUtils.isEmpty(oldValue) && StringUtils.isEmpty(newValue)) {
            // oldValue不为空，newValue为空，删除行
            return 2;
        }

        // Both values are non-empty here because every case with an empty side has already
        // returned; this comparison is case-sensitive.
        if (oldValue.equals(newValue)) {
            return 4;
        }

        return 3;
    }

    /**
     * Mapping rows store their source as "<linkNumber>-<table>" (built in addSrcField), so the
     * prefix comes from the cached link number. With link number L01 and table orders, every row
     * whose src_table equals "L01-orders", ignoring case, is deleted; with no cached number the
     * key becomes "null-orders".
     */
    private void delColInfo(String tableName) {
        DynamicObjectCollection entry = getModel().getEntryEntity(PROP_FIELDLINK);
        String linkNum = getPageCache().get(CACHE_OLDLINKNUM);
        tableName = linkNum + "-" + tableName;
        // Walks from the last row down so deleting a row does not shift the indexes of rows still
        // to be checked.
        for (int i = entry.size() - 1; i >= 0; i--) {
            if (null != entry.get(i).getString(PROP_SRC_TABLE) && tableName
                    .equalsIgnoreCase(entry.get(i).getString(PROP_SRC_TABLE))) {
                getModel().deleteEntryRow(PROP_FIELDLINK, i);
            }
        }
        getView().updateView(PROP_FIELDLINK);
    }

    /**
     * Resolves the row's link to its number and database link id, maps that id to a data source
     * id, finds the metadata schema record for that data source and table, and appends one mapping
     * row per schema property.
     */
    private void addSrcField(int index) {
        // 根据链接ID和表名查询字段信息表，拿到字段信息

        DynamicObject linkObj = (DynamicObject)getModel().getValue(PROP_LINK, index);
        String linkNum = linkObj.getString(PROP_NUMBER);
        Long iscLinkId = linkObj.getLong("linkid");

        // getISCDataSrouceID returns 0 when no data source uses this link, and the schema query
        // then filters on group 0.
        Long dsId = getISCDataSrouceID(iscLinkId);

        String table = getModel().getValue(PROP_SRCTABLE, index).toString();
        // 根据表名和数据源ID 查元数据ID
        QFilter f1 = new QFilter("group", "=", dsId);
        QFilter f2 = new QFilter("table_name", "=", table);
        DynamicObject temp = QueryServiceHelper.queryOne(ENTRY_ISC_METADATA_SCHEMA, "id", new QFilter[] {f1, f2});
        Long id = temp.getLong("id");
        DynamicObject dataSchema = BusinessDataServiceHelper.loadSingle(id, ENTRY_ISC_METADATA_SCHEMA);
        DynamicObjectCollection fields = dataSchema.getDynamicObjectCollection("prop_entryentity");
        addSrcField(linkNum, table, fields);
    }

    /**
     * Each schema property becomes a new mapping row with its name, label, data type and primary
     * key flag copied across; index is the new row's position so that isMaped skips the row itself
     * when auto-matching.
     */
    private void addSrcField(String linkNum, String table, DynamicObjectCollection fields) {

        DynamicObjectCollection entry = getModel().getDataEntity(true).getDynamicObjectCollection(PROP_FIELDLINK);
        for (DynamicObject field : fields) {
            DynamicObject row = entry.addNew();
            int index = entry.size() - 1;
            row.set(PROP_SRC_TABLE, linkNum + "-" + table);
            row.set("srcfield", field.getString("prop_name"));
            row.set("srcfieldname", field.getString("prop_label"));
            row.set("srcfieldtype", field.getString("data_type"));
            row.set("srcpkfield", field.getBoolean("is_primary_key"));
            destFieldAutoSet(row, index);
        }
        // Rows are added straight to the data entity, so the grid is refreshed explicitly once all
        // rows are in.
        getView().updateView(PROP_FIELDLINK);
    }

    /**
     * Fills the destination fields of a mapping row from the cached target table JSON when a
     * destination column's fieldname equals the row's srcfield (case-sensitive) and no other row
     * already maps that destination. Example: srcfield "qty", a column "qty", no other row with
     * destField "qty", so the row takes destField "qty" plus that column's description, type and
     * primary key flag. It returns without change when no target table has been cached yet.
     */
    private void destFieldAutoSet(DynamicObject row, int index) {

        String fieldInfos = getPageCache().get(DESTFIELDINFO);
        JSONObject temp = JSONObject.parseObject(fieldInfos);
        if (temp == null) {
            return;
        }
        // The cached JSON is the serialized target data table record from comBoInit; its
        // entryentity array holds one object per column.
        JSONArray entry = JSON.parseArray(temp.getString(PROP_ENTRYENTITY));
        // 筛选
        String field = row.getString("srcfield");
        for (int i = 0; i < entry.size(); i++) {
            JSONObject col = (JSONObject)entry.get(i);
            if (field.equals(col.getString("fieldname")) && !isMaped(field, index)) {
                row.set("destField", field);
                row.set(PROP_DESTFIELDNAME, col.getString("fielddescription"));
                row.set(PROP_DESTFIELDTYPE, col.getString("fieldtype"));
                row.set(PROP_DESTPKFIELD, col.getBoolean("primarykey"));
            }
        }
    }

    /**
     * Returns true when any row other than index already has this destField, compared ignoring
     * case; empty destinations never count.
     */
    private boolean isMaped(String field, int index) {
        DynamicObjectCollection entry = getModel().getDataEntity(true).getDynamicObjectCollection(PROP_FIELDLINK);
        for (int i = 0; i < entry.size(); i++) {
            if (i != index) {
                DynamicObject row = entry.get(i);
                String destField = row.getString("destField");
                if (!StringUtils.isEmpty(destField) && destField.equalsIgnoreCase(field)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks for another source row with the same link and table. On a hit it restores the edited
     * cell, emptying it for an add (op 1) or putting back the cached table and name for a replace
     * (op 3), shows a message and returns true.
     */
    private boolean srcTableCheck(int index, int op) {
        DynamicObjectCollection entry = getModel().getEntryEntity(PROP_SOURCETABLE);
        for (int i = 0; i < entry.getRowCount(); i++) {
            if (i != index && sameRowCheck(i, index)) {
                // 新增时置空，修改时恢复原值
                String oldTable = (op == 1) ? "" : getPageCache().get(CACHE_OLDTABLE);
                String oldTableName = (op == 1) ? "" : getPageCache().get(CACHE_OLDTABLENAME);
                getModel().setValue(PROP_SRCTABLE, oldTable, index);
                getModel().setValue(PROP_SRCTABLENAME, oldTableName, index);
                getView().showMessage(ResManager.loadKDString("\u5b58\u5728\u76f8\u540c\u7684\u6e90\u8868\uff01", "MetaDataEditPlugin_0", "mmc-phm-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * Rows count as the same only when both have a link and a table; links are compared by id
     * string exactly and tables ignoring case.
     */
    private boolean sameRowCheck(int row1, int row2) {
        if (getModel().getValue(PROP_LINK, row1) != null && getModel().getValue(PROP_LINK, row2) != null
                && getModel().getValue(PROP_SRCTABLE, row1) != null
                && getModel().getValue(PROP_SRCTABLE, row2) != null) {
            String linkId1 = ((DynamicObject)getModel().getValue(PROP_LINK, row1)).getString("id");
            String linkId2 = ((DynamicObject)getModel().getValue(PROP_LINK, row2)).getString("id");
            String table1 = getModel().getValue(PROP_SRCTABLE, row1).toString();
            String table2 = getModel().getValue(PROP_SRCTABLE, row2).toString();
            return linkId1.equals(linkId2) && table1.equalsIgnoreCase(table2);
        }
        return false;
    }

    /**
     * Checking the main-table flag on one row unchecks the first other checked row. Unchecking it
     * when no other row is checked re-checks it and warns. Each setValue fires propertyChanged
     * again. Unchecking the other row re-enters with newValue false while this row is now checked.
     * Re-checking re-enters with newValue true and no other checked row. Neither branch matches,
     * so the recursion stops after one step.
     */
    private void pkCheck(ChangeData[] cd) {
        boolean newValue = (Boolean)cd[0].getNewValue();
        int index = cd[0].getRowIndex();
        int otherOpenRowIndex = hasOtherRowOpen(index);
        if (otherOpenRowIndex != -1 && newValue) {
            // 如果有其它行主表，将另一个行的主表取消
            getModel().setValue(PROP_ISMAINTABLE, false, otherOpenRowIndex);
        } else if (otherOpenRowIndex == -1 && !newValue) {
            getModel().setValue(PROP_ISMAINTABLE, true, index);
            getView().showMessage(
                ResManager.loadKDString("\u5fc5\u987b\u4e14\u53ea\u80fd\u8bbe\u7f6e\u4e00\u4e2a\u4e3b\u8868\uff01", "MetaDataEditPlugin_1", "mmc-phm-formplugin"));
        }
    }

    /**
     * 判断是否有其它行主表
     * 
     * @param currentRow
     * @return
     */
    private int hasOtherRowOpen(int currentRow) {
        // Returns the index of the first row other than currentRow whose main-table flag is true,
        // or -1 when there is none.
        DynamicObjectCollection entry = getModel().getEntryEntity(PROP_SOURCETABLE);
        for (int i = 0; i < entry.getRowCount(); i++) {
            if (i != currentRow && (Boolean)getModel().getValue(PROP_ISMAINTABLE, i)) {
                return i;
            }
        }
        return -1;
    }

    // endregion

    /**
     * 获取目标字段信息，赋值其他信息
     * 
     * @param cd
     */
    private void setBaseInfo(ChangeData[] cd) {
        // Runs when a mapping row's destField is chosen: an empty choice clears the row's
        // destination name, type and key flag, otherwise they are copied from the cached column
        // whose fieldname matches ignoring case.
        String newValue = cd[0].getNewValue().toString();
        int index = cd[0].getRowIndex();
        if (StringUtils.isEmpty(newValue)) {
            getModel().setValue(PROP_DESTFIELDNAME, "", index);
            getModel().setValue(PROP_DESTFIELDTYPE, "", index);
            getModel().setValue(PROP_DESTPKFIELD, false, index);
            return;
        }
        String fieldInfos = getPageCache().get(DESTFIELDINFO);
        JSONObject temp = JSONObject.parseObject(fieldInfos);
        if (temp == null) {
            return;
        }
        JSONArray entry = JSON.parseArray(temp.getString(PROP_ENTRYENTITY));
        // The loop does not stop at the first match, so if several columns match, the last one's
        // values remain.
        for (int i = 0; i < entry.size(); i++) {
            JSONObject col = (JSONObject)entry.get(i);
            if (newValue.equalsIgnoreCase(col.getString("fieldname"))) {
                getModel().setValue(PROP_DESTFIELDNAME, col.getString("fielddescription"), index);
                getModel().setValue(PROP_DESTFIELDTYPE, col.getString("fieldtype"), index);
                getModel().setValue(PROP_DESTPKFIELD, col.getBoolean("primarykey"), index);
            }
        }
    }

    /**
     * 注册控件监听
     */
    @Override
    public void registerListener(EventObject e) {
        // The target table field gets both before and after F7 listeners, as does the link field;
        // table group and API link only get before listeners, and the source-table grid gets cell
        // click events.
        super.registerListener(e);
        BasedataEdit tablegroup = (BasedataEdit)this.getView().getControl(PROP_TABLEGROUP);
        tablegroup.addBeforeF7SelectListener(this);
        BasedataEdit targetdatatable = (BasedataEdit)this.getView().getControl(PROP_TARGETDATATABLE);
        targetdatatable.addAfterF7SelectListener(this);
        BasedataEdit link = (BasedataEdit)this.getView().getControl(PROP_LINK);
        link.addAfterF7SelectListener(this);
        link.addBeforeF7SelectListener(this);

        BasedataEdit apiLink = (BasedataEdit)this.getView().getControl(PROP_APILINK);
        apiLink.addBeforeF7SelectListener(this);

        BasedataEdit destTable = (BasedataEdit)this.getView().getControl(PROP_TARGETDATATABLE);
        destTable.addBeforeF7SelectListener(this);

        EntryGrid mappingEntries = this.getView().getControl(PROP_SOURCETABLE);
        mappingEntries.addCellClickListener(this);

        // The two script buttons are handled in click.
        this.addClickListeners(new String[] {"btn_param_script", "btn_result_script"});
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        // Only a double-click on the source-table cell opens the table picker; single clicks are
        // ignored in cellClick.
        String fieldKey = cellClickEvent.getFieldKey();
        if (fieldKey.equals(PROP_SRCTABLE)) {
            tableF7(cellClickEvent);
        }
    }

    /**
     * 备份数据，将老的数据缓存
     */
    private void cacheOldData(int index) {
        // Captures the row's link number, table name and table key just before they may change;
        // tableF7 calls it before the picker opens and beforeF7Select calls it before a new link
        // is chosen.
        Object obj = getModel().getValue(PROP_LINK, index);
        if (obj != null) {
            // Each value is cached when present. An empty cell clears the cached value, so no
            // other row's value is left behind.
            getPageCache().put(CACHE_OLDLINKNUM, ((DynamicObject)obj).getString(PROP_NUMBER));
        } else {
            getPageCache().remove(CACHE_OLDLINKNUM);
        }
        obj = getModel().getValue(PROP_SRCTABLENAME, index);
        if (obj != null) {
            getPageCache().put(CACHE_OLDTABLENAME, obj.toString());
        } else {
            getPageCache().remove(CACHE_OLDTABLENAME);
        }
        obj = getModel().getValue(PROP_SRCTABLE, index);
        if (obj != null) {
            getPageCache().put(CACHE_OLDTABLE, obj.toString());
        } else {
            getPageCache().remove(CACHE_OLDTABLE);
        }
    }

    /**
     * A row must have a link before its table can be picked, because the picker is scoped to the
     * data source behind that link.
     */
    private void tableF7(CellClickEvent cellClickEvent) {
        int index = cellClickEvent.getRow();
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(PROP_SOURCETABLE, index);
        DynamicObject linkObj = rowEntity.getDynamicObject(PROP_LINK);
        if (linkObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6570\u636e\u8fde\u63a5!", "MetaDataEditPlugin_2", "mmc-phm-formplugin"));
            return;
        }
        cacheOldData(index);
        Long iscLinkId = linkObj.getLong("linkid");
        Long dsId = getISCDataSrouceID(iscLinkId);
        Map<String, Object> param = new HashMap<>();
        param.put(PROP_ISC_DATASRCID, dsId);
        // The field key and row index travel through the picker and come back in the return data,
        // which is how writeBackTable knows which row and property to fill.
        param.put(TYPE, cellClickEvent.getFieldKey());
        param.put(ROW, index);
        FormOpener.showForm(this, "phm_meta_srctablef7",
            ResManager.loadKDString("\u9009\u62e9\u6e90\u8868", "MetaDataEditPlugin_3", "mmc-phm-formplugin"), param, PROP_GET_SRCTABLE);
    }

    /**
     * 根据数据库连接ID获取到集成平台数据源ID
     * 
     * @param linkId
     *            数据库连接ID
     * @return 数据源ID
     */
    private Long getISCDataSrouceID(long linkId) {
        // Finds the data source record whose dblink equals the given link id; 0 is returned when
        // none exists.
        ORM orm = ORM.create();
        QFilter f2 = new QFilter("dblink", "=", linkId);
        DynamicObject iscDataSource = orm.queryOne(ENTRY_ISC_DATA_SOURCE, "id", new QFilter[] {f2});
        if (iscDataSource == null) {
            return 0L;
        }
        return iscDataSource.getLong("id");
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    /*
     * (non-Javadoc)
     *
     * @see kd.bos.form.plugin.AbstractFormPlugin#click(java.util.EventObject)
     */
    @Override
    public void click(EventObject evt) {
        // Each script button sends the displayed text from a field and the script body from the
        // matching "_tag" field, plus the field name so setScript knows which pair to write back.
        super.click(evt);

        Object src = evt.getSource();

        HashMap<String, Object> params = new HashMap<String, Object>();
        if (src instanceof Button) {
            if ("btn_result_script".equals(((Button)src).getKey())) {
                params.put(PROP_REMARK, this.getModel().getValue(PROP_RESULT_JST));
                params.put(PROP_SCRIPT, this.getModel().getValue(PROP_RESULT_JST + "_tag"));
                params.put(FIELD, PROP_RESULT_JST);
                FormOpener.showForm(this, "isc_script_editor",
                    ResManager.loadKDString("\u811a\u672c\u7f16\u8f91", "MetaDataEditPlugin_4", "mmc-phm-formplugin"), params,
                    PROP_GET_SCRIPT);
            } else if ("btn_param_script".equals(((Button)src).getKey())) {
                params.put(PROP_REMARK, this.getModel().getValue(PROP_PARAM_JST));
                params.put(PROP_SCRIPT, this.getModel().getValue(PROP_PARAM_JST + "_tag"));
                params.put(FIELD, PROP_PARAM_JST);
                FormOpener.showForm(this, "isc_script_editor",
                    ResManager.loadKDString("\u811a\u672c\u7f16\u8f91", "MetaDataEditPlugin_4", "mmc-phm-formplugin"), params,
                    PROP_GET_SCRIPT);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The action id set when the child form was opened tells which child form has closed.
        String action = e.getActionId();
        if (PROP_GET_SCRIPT.equals(action)) {
            setScript(e);
        } else if (PROP_GET_SRCTABLE.equals(action)) {
            // A negative index means the picker returned nothing usable, so no mapping changes are
            // made.
            int index = writeBackTable(e);
            if (index > -1) {
                doAfterSrcTableChange(index);
            }
        }
    }

    /**
     * 回填源表
     *
     * @param e
     * @return 行索引
     */
    private int writeBackTable(ClosedCallBackEvent e) {
        // Expects a map carrying $row, $type, table, fullname and iscid; returns the row index
        // written or -1 when nothing was returned or no row was given.
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return -1;
        }
        Map<?, ?> map = (Map<?, ?>)returnData;
        if (!map.containsKey(ROW)) {
            return -1;
        }
        int index = Integer.parseInt(map.get(ROW).toString());
        DynamicObject row = this.getModel().getEntryRowEntity(PROP_SOURCETABLE, index);
        String type = map.get(TYPE).toString();
        String table = map.get(PROP_TABLE).toString();
        String fullname = map.get(PROP_FULLNAME).toString();
        // Values are written directly on the row entity rather than through the model, and the
        // grid is then refreshed so they appear.
        row.set(type, table);
        row.set(PROP_SRCTABLENAME, fullname);
        row.set("retalemetaid", map.get("iscid"));
        this.getView().updateView(PROP_SOURCETABLE);
        return index;
    }

    /**
     * 传入脚本
     * 
     * @param evt
     */
    private void setScript(ClosedCallBackEvent evt) {
        // The returned field name selects which display and "_tag" pair is overwritten; a missing
        // or unknown name leaves the form unchanged.
        Map<String, Object> params = (Map<String, Object>)evt.getReturnData();
        if (params == null) {
            return;
        }
        if (PROP_PARAM_JST.equals(params.get(FIELD))) {
            this.getModel().setValue(PROP_PARAM_JST, params.get(PROP_REMARK));
            this.getModel().setValue(PROP_PARAM_JST + "_tag", params.get(PROP_SCRIPT));
            this.getView().updateView();
        } else if (PROP_RESULT_JST.equals(params.get(FIELD))) {
            this.getModel().setValue(PROP_RESULT_JST, params.get(PROP_REMARK));
            this.getModel().setValue(PROP_RESULT_JST + "_tag", params.get(PROP_SCRIPT));
            this.getView().updateView();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // For the link field, the current row is cached before the new link is picked so
        // afterF7Select can still find the table that belonged to the previous link.
        String fieldKey = evt.getProperty().getName(); //获取控件key
        int currentRow = evt.getRow();
        if (fieldKey.equalsIgnoreCase(PROP_TABLEGROUP)) {
            setTableGroupFilter(evt, currentRow);
        } else if (fieldKey.equalsIgnoreCase(PROP_APILINK)) {
            setAPILinkFilter(evt);
        } else if (fieldKey.equalsIgnoreCase(PROP_LINK)) {
            // 单选
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            showParameter.setMultiSelect(false);
            cacheOldData(currentRow);
        } else if (fieldKey.equalsIgnoreCase(PROP_TARGETDATATABLE)) {
            setDestTableSelFilter(evt);
        }
    }

    /**
     * Limits the target table picker to tables whose create org is in the org set returned for the
     * default org, and joins out any table already used as a target in t_phm_metadata; the org is
     * also passed to the picker as a custom parameter.
     */
    private void setDestTableSelFilter(BeforeF7SelectEvent evt) {
        Long org = getDefaultUseOrg();
        Set<Long> orgSet = DataTableGroupListUtils.getOrgList("phm_metadatamanager", org);
        QFilter filter = new QFilter("createorg", "in", orgSet);
        String innerJoin = "inner join (select fid from t_phm_datatable where fid not in(select distinct ftargetdatatable from t_phm_metadata)) ul ON ul.fid = A.fid";
        QFilter filter2 = QFilter.joinSQL("phm_datatable", innerJoin, null);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        filters.add(filter2);
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        showParameter.setCustomParam(PGCACHE_CREATEORG, org.toString());
        showParameter.getListFilterParameter().setQFilters(filters);
    }

    /**
     * 获取默认使用组织
     *
     * @return 创建组织
     */
    private Long getDefaultUseOrg() {
        // Takes the org from the page cache first, then from the form's createorg field, then from
        // the request context. Example: empty cache, no createorg and a context org id of 0 yields
        // 100000.
        String createOrg = getPageCache().get(PGCACHE_CREATEORG);
        if (null == createOrg || createOrg.isEmpty()) {
            DynamicObject org = (DynamicObject)getModel().getValue("createorg");
            createOrg = (org == null) ? null : org.getString("id");
            if (null == createOrg || createOrg.isEmpty()) {
                Long orgId = RequestContext.get().getOrgId();
                // 平台组织
                if (orgId == 0) {
                    orgId = 100000L;
                }
                return orgId;
            }
            return Long.parseLong(createOrg);
        }
        return Long.parseLong(createOrg);
    }

    private void setAPILinkFilter(BeforeF7SelectEvent evt) {
        // Only links whose linktype is WebAPI can be picked for the API link.
        QFilter qFilter = new QFilter("linktype", "=", "WebAPI");
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    private void setTableGroupFilter(BeforeF7SelectEvent evt, int currentRow) {
        // Filters table groups by the row's group standard master id; with no standard or a master
        // id of 0 the picker opens unfiltered.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PROP_TABLECONTENT);
        DynamicObject row = entryEntity.get(currentRow);
        DynamicObject groupstandard = (DynamicObject)row.get(PROP_GROUPSTANDARD);
        if (groupstandard == null || groupstandard.getLong(MASTERID) == 0) {
            return;
        }
        QFilter qFilter = new QFilter(PROP_STANDARD, "=", groupstandard.getLong(MASTERID));
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        showParameter.setCustomParam(PROP_GROUPSTANDARD, groupstandard.getString(MASTERID));
        showParameter.setMultiSelect(false);
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // A new target table first clears old destination values and combos, then reloads the
        // combos and cached JSON, then auto-maps. autoMap reads the cache comBoInit writes, and
        // clearing first stops stale destinations from making isMaped report conflicts.
        String fieldKey = ((BasedataEdit)evt.getSource()).getFieldKey();
        if (fieldKey.equalsIgnoreCase(PROP_TARGETDATATABLE)) {
            clearField();
            comBoInit();
            autoMap();
        } else if (fieldKey.equalsIgnoreCase(PROP_LINK)) {
            // 去除此源表下的所有字段映射
            int currentIndex = evt.getCurrentRowIndex();
            // The mappings to remove belong to the row's current table, or else the table cached
            // before the link picker opened; delColInfo prefixes it with the cached number of the
            // previous link.
            Object obj = getModel().getValue(PROP_SRCTABLE, currentIndex);
            String tableName = getPageCache().get(CACHE_OLDTABLE);
            if (!StringUtils.isEmpty(obj)) {
                tableName = obj.toString();
            }
            getModel().setValue(PROP_SRCTABLE, "", currentIndex);
            getModel().setValue(PROP_SRCTABLENAME, "", currentIndex);
            if (!StringUtils.isEmpty(tableName)) {
                delColInfo(tableName);
            }
            // A row just given a link becomes the main table when no other row holds that flag.
            if (hasOtherRowOpen(currentIndex) == -1) {
                getModel().setValue(PROP_ISMAINTABLE, true, currentIndex);
            }
        }
    }

    /**
     * 初始化comBo值
     */
    private void comBoInit() {
        // Loads the full target data table record by master id, builds a name map from its
        // entryentity columns for the destField and field combos, and caches the whole record as
        // JSON for destination lookups.
        DynamicObject targettable = (DynamicObject)this.getModel().getValue(PROP_TARGETDATATABLE);
        if (targettable == null) {
            return;
        }
        ORM orm = ORM.create();
        QFilter f1 = new QFilter(MASTERID, "=", targettable.get(MASTERID));
        DynamicObject tableInfo = orm.queryOne(ENTITY_DATATABLE, new QFilter[] {f1});
        DynamicObjectCollection cols = (DynamicObjectCollection)tableInfo.get("entryentity");
        Map<String, String> colInfo = new HashMap<String, String>();
        for (DynamicObject col : cols) {
            String colName = col.getString(PROP_FIELDNAME);
            String coldescription = col.getString(PROP_FIELDNAME);
            colInfo.put(colName, coldescription);
        }
        String colInfos = SerializationUtils.toJsonString(tableInfo);
        getPageCache().remove(DESTFIELDINFO);
        getPageCache().put(DESTFIELDINFO, colInfos);
        ComboEdit combo = this.getView().getControl(DESTFIELDINFO);
        setComboValue(combo, colInfo);
        ComboEdit comboField = this.getView().getControl(FIELD);
        setComboValue(comboField, colInfo);
    }

    /**
     * 清除子孙元素
     */
    private void clearField() {
        // Empties the destField combo, clears the destination values of every mapping row and
        // clears field, lable and remark on every datacontent row.
        ComboEdit combo = this.getView().getControl(DESTFIELDINFO);
        combo.setComboItems(null);
        clearDestFieldInfo();

        DynamicObjectCollection rows = this.getModel().getEntryEntity("datacontent");
        int index = rows.getRowCount();
        for (int i = 0; i < index; i++) {
            getModel().setValue(FIELD, "", i);
            getModel().setValue("lable", "", i);
            getModel().setValue("remark", "", i);
        }
    }

    private void clearDestFieldInfo() {
        // Each setValue on destField fires propertyChanged, which runs setBaseInfo with an empty
        // value and clears the same columns again.
        DynamicObjectCollection rows = this.getModel().getEntryEntity(PROP_FIELDLINK);
        int index = rows.getRowCount();
        for (int i = 0; i < index; i++) {
            getModel().setValue("destField", "", i);
            getModel().setValue(PROP_DESTFIELDNAME, "", i);
            getModel().setValue(PROP_DESTFIELDTYPE, "", i);
            getModel().setValue(PROP_DESTPKFIELD, false, i);
        }
    }

    private void setComboValue(ComboEdit comboEdit, Map<String, String> value) {
        // Items follow HashMap iteration order, so the combo's item order is not tied to column
        // order.
        List<ComboItem> comboItems = new ArrayList<ComboItem>(value.size());
        for (Map.Entry<String, String> entry : value.entrySet()) {
            ComboItem item = new ComboItem();
            item.setValue(entry.getKey());
            item.setCaption(new LocaleString(entry.getValue()));
            comboItems.add(item);
        }
        comboEdit.setComboItems(comboItems);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // When an existing record with a target table is opened, this rebuilds the combo items and
        // cached field JSON before the user edits any mappings.
        super.beforeBindData(e);
        DynamicObject targettable = (DynamicObject)this.getModel().getValue(PROP_TARGETDATATABLE);
        if (targettable != null) {
            comBoInit();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setGroupStandard();

    }

    private void setGroupStandard() {
        // No default table-content rows are made when the request has no positive org id;
        // otherwise existing rows are replaced by one row per group standard for that org.
        long createOrg = RequestContext.get().getOrgId();
        if (createOrg <= 0) {
            return;
        }
        this.getModel().deleteEntryData(PROP_TABLECONTENT);
        Set<Long> groupStandard = DataTableGroupListUtils.getGroupStandard(ENTITY_DATATABLE, createOrg, true, null);
        for (Long standard : groupStandard) {
            int currentRow = this.getModel().createNewEntryRow(PROP_TABLECONTENT);
            this.getModel().setValue(PROP_GROUPSTANDARD, standard, currentRow);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Runs before the operation itself, so for deleteentry the selected source rows and their
        // links are still present when their mappings are removed.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (operateKey.equalsIgnoreCase("deleteentry")) {
            delColInfoBySrcTableDel();
        } else if (operateKey.equalsIgnoreCase("clearmap")) {
            clearDestFieldInfo();
        } else if (operateKey.equalsIgnoreCase("automap")) {
            autoMap();
        }
    }

    /**
     * 自动赋值目标字段
     */
    private void autoMap() {
        // Matches every mapping row in order; a row that finds its destination already taken by
        // another row keeps its current values.
        DynamicObjectCollection entry = getModel().getDataEntity(true).getDynamicObjectCollection(PROP_FIELDLINK);
        for (int i = 0; i < entry.size(); i++) {
            destFieldAutoSet(entry.get(i), i);
        }
        getView().updateView(PROP_FIELDLINK);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operationKey = evt.getOperateKey();
        if (operationKey.equals("syncmetaschema")) {
        }
    }

    /**
     * 将字段映射中的内容删除
     */
    private void delColInfoBySrcTableDel() {
        // For each selected source row with a link, stores that link's number in the page cache,
        // because delColInfo builds its match key from the cached number, then removes the mapping
        // rows of that row's table.
        EntryGrid eg = this.getView().getControl(PROP_SOURCETABLE);
        int[] selRows = eg.getSelectRows();
        for (int i = 0; i < selRows.length; i++) {
            if (getModel().getValue(PROP_LINK, selRows[i]) != null) {
                getPageCache().put(CACHE_OLDLINKNUM,
                    ((DynamicObject)getModel().getValue(PROP_LINK, selRows[i])).getString(PROP_NUMBER));
                // A row with a link but no table has no mappings to remove.
                Object tableName = getModel().getValue(PROP_SRCTABLE, selRows[i]);
                if (!StringUtils.isEmpty(tableName)) {
                    delColInfo(tableName.toString());
                }
            }
        }
    }

}
