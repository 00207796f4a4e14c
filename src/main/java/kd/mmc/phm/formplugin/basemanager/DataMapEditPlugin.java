/*
 * Drives a mapping edit form built around a chosen "meta" record. Whenever a meta record is picked
 * in the F7 field, or the form binds with one already set, its id and a comma-joined "link-table"
 * list go into the page cache. The dropdowns for source tables, the target table and the target
 * table's fields are rebuilt from that record, and on a fresh pick entryentity1 is refilled from
 * the meta's fieldlink entries. Double-clicking a field-picker cell in either grid opens
 * phm_meta_properties with the row index and column key. closedCallBack then writes the picked
 * field back into that cell. The cached metaObj is shared by all the init helpers, so putTableInfo
 * must run first to load it.
 */
package kd.mmc.phm.formplugin.basemanager;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.mmc.phm.common.util.FormOpener;

/**
 * The two listener interfaces are attached in registerListener: the F7 listener to the meta field
 * and the cell listener to both entry grids.
 */
public class DataMapEditPlugin extends AbstractFormPlugin implements AfterF7SelectListener, CellClickListener
{
    /**
     * Form and meta entry keys; several are read under one name from the meta's fieldlink and
     * written under another on the form, such as destfieldname into destfielddesc and srcfield
     * into src_field.
     */
    private static final String FIELD_META = "meta";
    private static final String FIELD_DESTFIELD = "destfield";
    private static final String FIELD_DESTFIELDDESCRIPTION = "destfielddesc";
    private static final String FIELD_DESTFIELDNAME = "destfieldname";
    private static final String FIELD_ISPK = "ispk";
    private static final String FIELD_DESTPKFIELD = "destpkfield";
    private static final String FIELD_SRC_TABLE = "src_table";
    private static final String FIELD_SRC_FIELD = "src_field";
    private static final String FIELD_SRCFIELD = "srcfield";
    private static final String FIELD_SRC_FIELDDESCRIPTION = "src_fielddesc";
    private static final String FIELD_SRCFIELDNAME = "srcfieldname";
    private static final String FIELD_KEY_SRCTABLE = "key_srctable";
    private static final String FIELD_KEY_SRCTABLEFIELD = "key_srctablefield";
    private static final String FIELD_SRCTABLE = "srctable";
    private static final String FIELD_RULE_CONDITIONFIELD = "rule_conditionfield";



    /**
     * PROP_METAID and PROP_TABLES are page-cache keys, which keep their values across requests,
     * unlike plugin fields.
     */
    private static final String PROP_METAID = "metaid";
    private static final String PROP_ID = "id";
    private static final String PORP_NUMBER = "number";
    private static final String PROP_TABLES = "tables";
    private static final String PROP_NAME = "name";


    private static final String ENTRY_FIELDLINK = "fieldlink";
    private static final String ENTRY_ENTRYENTITY = "entryentity";
    private static final String ENTRY_ENTRYENTITY2 = "entryentity2";
    /**
     * These two keys travel to the picker and come back in its return data, telling closedCallBack
     * which row and which column to fill.
     */
    private static final String ROW = "$row";
    private static final String TYPE = "$type";

    /**
     * The meta record the helpers read from; null means putTableInfo will reload it from the
     * model.
     */
    private DynamicObject metaObj = null;

    public DataMapEditPlugin()
    {
    }

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        BasedataEdit meta = (BasedataEdit) this.getView().getControl(FIELD_META);
        meta.addAfterF7SelectListener(this);

        EntryGrid mappingEntries = this.getView().getControl(ENTRY_ENTRYENTITY);
        mappingEntries.addCellClickListener(this);
        EntryGrid ruleEntries = this.getView().getControl(ENTRY_ENTRYENTITY2);
        ruleEntries.addCellClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // On "unsubmit", the cache is refreshed and entryentity1 is rebuilt from the meta's
        // fieldlink, which discards whatever rows the form held.
        if (operateKey.equalsIgnoreCase("unsubmit")) {
            putTableInfo();
            //字段映射信息初始化
            fieldLinkInit();
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        // The metaid is cached only once a meta record is known, so double-clicks do nothing until
        // one is chosen.
        String id = getPageCache().get(PROP_METAID);
        if (StringUtils.isEmpty(id)) {
            return;
        }
        // Picking a source field needs the row's key_srctable, because that table is what the
        // picker lists fields from.
        if (fieldKey.equals(FIELD_KEY_SRCTABLEFIELD) ) {
            DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRY_ENTRYENTITY, cellClickEvent.getRow());
            String table = rowEntity.getString(FIELD_KEY_SRCTABLE);
            if (table == null||table.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据表!","DataMapEditPlugin_0","mmc-phm-formplugin"));
                return;
            }
            Map<String, Object> param = new HashMap<>();
            param.put(PROP_ID, id);
            param.put("table", table);
            // Both picker branches send tabletype 1 together with the meta id, table, column key
            // and row index.
            param.put("tabletype", 1);
            param.put(TYPE, fieldKey);
            param.put(ROW, cellClickEvent.getRow());

            // The "get_field" action id routes the returned choice to the entryentity branch of
            // closedCallBack.
            FormOpener.showForm(this, "phm_meta_properties", ResManager.loadKDString("选择字段","DataMapEditPlugin_1","mmc-phm-formplugin"), param, "get_field");
        }else if (fieldKey.equals(FIELD_RULE_CONDITIONFIELD)){
            // When dtgetrule is "1", double-clicking the condition field cell opens no picker.
            if(getModel().getValue("dtgetrule").equals("1"))
                return;
            String table = (String) getModel().getValue("rule_srctable",cellClickEvent.getRow());
            if (StringUtils.isEmpty(table)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择源表！","DataMapEditPlugin_2","mmc-phm-formplugin"));
                return ;
            }
            Map<String, Object> param = new HashMap<String, Object>();
            param.put(PROP_ID, id);
            param.put("table", table);
            param.put("tabletype", 1);
            param.put(TYPE, fieldKey);
            param.put(ROW, cellClickEvent.getRow());

            // "get_allfields" sends the result to the entryentity2 branch, which also fills a
            // description.
            FormOpener.showForm(this, "phm_meta_properties", ResManager.loadKDString("选择字段","DataMapEditPlugin_1","mmc-phm-formplugin"), param, "get_allfields");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // A null return means the picker was closed without a choice, so nothing changes.
        if (returnData == null) {
            return;
        }
        String action = evt.getActionId();
        Map<?, ?> map = (Map<?, ?>) returnData;
        Object rowIndex = map.get(ROW);
        if (rowIndex == null) {
            return;
        }
        if (action.equals("get_field")) {
            int index = Integer.parseInt(rowIndex.toString());
            DynamicObject row = getModel().getEntryRowEntity(ENTRY_ENTRYENTITY, index);
            // The column key sent out under $type comes back, so the number lands in the cell that
            // was double-clicked, for example key_srctablefield of row 2.
            String type = map.get(TYPE).toString();
            String number = map.get("number").toString();
            // The value is set on the row entity and then the grid is refreshed with updateView so
            // it shows.
            row.set(type, number);
            getView().updateView(ENTRY_ENTRYENTITY);
        }else if (action.equals("get_allfields")) {
            int index = Integer.parseInt(rowIndex.toString());
            DynamicObject row = getModel().getEntryRowEntity(ENTRY_ENTRYENTITY2, index);
            String type = map.get(TYPE).toString();
            row.set(type,map.get("number").toString());
            // Rule rows also keep the picked field's name in rule_fielddesc, next to its number.
            row.set("rule_fielddesc",map.get("name").toString());
            getView().updateView(ENTRY_ENTRYENTITY2);
        }
    }

    /**
     * Single clicks are ignored; only cellDoubleClick opens the pickers.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent)
    {
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt)
    {
        String fieldKey = ((BasedataEdit) evt.getSource()).getFieldKey();
        // The reaction covers only the meta field, and only when the selection is non-empty.
        if (fieldKey.equalsIgnoreCase(FIELD_META) && !evt.getListSelectedRowCollection().isEmpty())
        {
            // Clearing the cached record makes putTableInfo read the newly selected meta from the
            // model; without this, the combos and entries would be rebuilt from the previous meta.
            this.metaObj = null;
            this.putTableInfo();
            this.fieldLinkInit();
            this.combSrcTableInit();
            this.combInit();
        }
    }

    /**
     * 更新页面缓存的入模\源索引表
     */
    private void putTableInfo()
    {
        if (metaObj == null)
        {
            metaObj = (DynamicObject) this.getModel().getValue(FIELD_META);
        }
        // The metaid is cached here as well, so the unsubmit and F7 paths also enable the field
        // pickers.
        this.getPageCache().put(PROP_METAID, metaObj.getString(PROP_ID));


        DynamicObjectCollection rows = metaObj.getDynamicObjectCollection("sourcetable");
        StringBuilder tables = new StringBuilder();
        // Each sourcetable row adds "linknumber-tablename", with a comma before every entry but
        // the first; rows with links L1 and L2 and tables t1 and t2 give "L1-t1,L2-t2".
        for(DynamicObject row : rows){
            if(tables.length()>0) {
                tables.append(',');
            }
            DynamicObject link = row.getDynamicObject("link");
            String linkNum = link.getString(PORP_NUMBER);
            tables.append(linkNum);
            tables.append('-');
            tables.append(row.getString(FIELD_SRCTABLE));
        }

        this.getPageCache().put(PROP_TABLES,tables.toString());


    }

    @Override
    public void beforeBindData(EventObject e) {
        // On binding an existing record the meta is read fresh; if none is set, no cache or combos
        // are prepared. fieldLinkInit is not called here, so the stored entryentity1 rows stay as
        // loaded.
        metaObj = (DynamicObject)this.getModel().getValue(FIELD_META);
        if (metaObj != null) {
            this.getPageCache().put(PROP_METAID, metaObj.getString(PROP_ID));

            this.putTableInfo();
            this.combSrcTableInit();
            this.combInit();
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String fieldKey = e.getProperty().getName();
        // Changing a row's key source table clears that row's chosen source field, since the field
        // belonged to the old table. Only the first change in the set is used for the row index.
        if( fieldKey.equalsIgnoreCase(FIELD_KEY_SRCTABLE)){
            ChangeData[] cd = e.getChangeSet();
            int index = cd[0].getRowIndex();
            this.getModel().setValue(FIELD_KEY_SRCTABLEFIELD,"",index);
        }
    }

    /**
     * 源表下拉框初始化
     */
    private void combSrcTableInit(){

        DynamicObjectCollection srcTables =  metaObj.getDynamicObjectCollection("sourcetable");

        Map<String,String> keySourceTables = new HashMap<String,String>();
        Map<String,String> ruleSourceTables = new HashMap<String,String>();

        for(DynamicObject table:srcTables){
            DynamicObject link = table.getDynamicObject("link");
            String linkNum = link.getString(PORP_NUMBER);
            String tableName = table.getString(FIELD_SRCTABLE);
            // Options use the same "link-table" string as value and caption, matching the format
            // putTableInfo caches.
            String temp = linkNum+"-"+tableName;

            // Main tables are left out of the key source-table dropdown but still offered in the
            // rule source-table dropdown.
            if(!table.getBoolean("ismaintable")){
                // Because HashMaps are used, duplicate strings collapse into one option and the
                // options follow hash order, not the meta's row order.
                keySourceTables.put(temp,temp);
            }
            ruleSourceTables.put(temp,temp);
        }
        ComboEdit comboField = (ComboEdit)this.getView().getControl(FIELD_KEY_SRCTABLE);
        this.setComboValue(comboField,keySourceTables);
        //规则--源表
        ComboEdit ruleSrcTable = (ComboEdit)this.getView().getControl("rule_srctable");
        this.setComboValue(ruleSrcTable,ruleSourceTables);
    }

    private void combInit(){


        // The target table's number becomes the only option in key_desttable.
        DynamicObject targTable = (DynamicObject) metaObj.get("targetdatatable");


        String table = targTable.getString("number");
        Map<String,String> data = new HashMap<>();
        data.put(table,  table);


        ComboEdit comboField = (ComboEdit)this.getView().getControl("key_desttable");
        this.setComboValue(comboField,data);

        //入模表重新加载
        ORM orm = ORM.create();
        QFilter f1 = new QFilter(PORP_NUMBER, "=", table);
        // The data table with that number is loaded, and its columns become the key_desttablefield
        // options.
        DynamicObject tableInfo = orm.queryOne("phm_datatable", new QFilter[] { f1 });
        DynamicObjectCollection cols = tableInfo.getDynamicObjectCollection("entryentity");

        data = new HashMap<>();

        for(DynamicObject col:cols){
            String desc = col.getString("fieldname");
            if(!StringUtils.isEmpty(col.getString("fielddescription"))){
                // The caption becomes "fieldname-description" when a description exists, e.g.
                // "qty" with "Quantity" gives "qty-Quantity"; otherwise it is just "qty".
                desc += "-"+col.getString("fielddescription");

            }

            // The field name is the stored value; a repeated name keeps the caption of its last
            // column.
            data.put(col.getString("fieldname"),  desc);
        }
        comboField = (ComboEdit)this.getView().getControl("key_desttablefield");

        this.setComboValue(comboField,data);
    }


    private void setComboValue(ComboEdit comboEdit,Map<String,String> value)
    {
        // The combo's whole option list is replaced with one item per map entry, using the key as
        // value and the map value as caption.
        List<ComboItem> comboItems = new ArrayList<>(value.size());
        for(Map.Entry<String,String> entry: value.entrySet()){
            ComboItem item = new ComboItem();
            item.setValue(entry.getKey());
            item.setCaption(new LocaleString(entry.getValue()));
            comboItems.add(item);
        }

        comboEdit.setComboItems(comboItems);
    }

    /**
     * 字段映射加载
     */
    private void fieldLinkInit() {
        DynamicObjectCollection fields = (DynamicObjectCollection) metaObj.get(ENTRY_FIELDLINK);
        // entryentity1 is emptied first, so repeated calls don't pile up rows.
        this.getModel().deleteEntryData("entryentity1");
        for (DynamicObject field : fields) {
            // Fieldlink entries with a blank destination field are skipped; every other entry gets
            // one new row.
            if (StringUtils.isNotBlank(field.getString(FIELD_DESTFIELD))) {
                int currentRow = this.getModel().createNewEntryRow("entryentity1");
                this.getModel().setValue(FIELD_DESTFIELD, field.getString(FIELD_DESTFIELD), currentRow);
                this.getModel().setValue(FIELD_DESTFIELDDESCRIPTION, field.getString(FIELD_DESTFIELDNAME), currentRow);
                // The meta's destpkfield flag is copied into the row's ispk checkbox.
                this.getModel().setValue(FIELD_ISPK, field.getBoolean(FIELD_DESTPKFIELD), currentRow);
                this.getModel().setValue(FIELD_SRC_TABLE, field.getString(FIELD_SRC_TABLE), currentRow);
                this.getModel().setValue(FIELD_SRC_FIELD, field.getString(FIELD_SRCFIELD), currentRow);
                this.getModel().setValue(FIELD_SRC_FIELDDESCRIPTION, field.getString(FIELD_SRCFIELDNAME),
                    currentRow);
            }
        }
    }
}
