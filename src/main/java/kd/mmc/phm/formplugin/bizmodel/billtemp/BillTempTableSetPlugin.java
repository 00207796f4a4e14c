/*
 * Drives a modal bill-template settings form whose panel and rows depend on custom parameters from
 * the opening form: confType picks head, field or main-data setup, and selectCells, dataTables,
 * billTemps, status and sameOrg feed it. When new data is created, a passed-in configuration is
 * deserialized and stripped of links to tables or templates no longer attached, then pushed into
 * the model, after which entry rows are built from the selected cells or the select-line combo is
 * filled. Clicks open modal sub-forms; their close callbacks write results into the selected entry
 * row, and property changes clear the dependent fields of that row. Saving needs sameOrg, deleting
 * a field row is blocked while another row's formula refers to it, and a successful save returns
 * the whole data entity to the parent and closes. Page-cache keys selectLineFieldSetMap,
 * deleteMainLine and dosave carry state between these events.
 */
package kd.mmc.phm.formplugin.bizmodel.billtemp;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.OperateParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.mmc.phm.common.StatusEnum;
import kd.mmc.phm.common.enums.FieldType;
import kd.mmc.phm.common.spread.SpreadUtils;
import kd.mmc.phm.common.spread.model.Cell;

/**
 * @Description 判断配置的类型，初始化不同的标签
 *
 */
public class BillTempTableSetPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Action id shared by openDataTableCloumnsForm, which registers it as the close callback, and
     * closedCallBack, which routes it to afterSelectTableField.
     */
    private static final String DATATABLE_CLOUMNLIST_CLOSE = "datatable_cloumnlist_close";
    /**
     * Column order for the TableValueSetter in createFieldEntryRow. Each added row array must
     * follow it: position, column number, cell text, then the int2pos form of the column, which is
     * stored in "field".
     */
    private static final String[] FIELDS = {"fieldcellpo",  "cellcol", "fieldcellname","field"};
    /**
     * Column order for the TableValueSetter in createHeadEntryRow: position, column, row and
     * header name. The addRow arrays there must match it.
     */
    private static final String[] HEADFIELDS = {"headcellpo",  "headcol", "headrow", "headname"};


    @Override
    public void initialize() {
        super.initialize();
    }

    /** 注册事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        // The four click keys are the ones click() dispatches on. The three basedata fields get
        // this plugin as F7 listener so beforeF7Select can limit their lists to linked tables or
        // templates; each control must exist and be a BasedataEdit for the casts to work.
        super.registerListener(e);
        this.addClickListeners(new String[]{ "fieldnumber","headcelllogic","calculateconf","baseset"});
        BasedataEdit entity = (BasedataEdit)getControl("basetable");
        entity.addBeforeF7SelectListener( this);
        BasedataEdit datatable = (BasedataEdit)getControl("datatable");
        datatable.addBeforeF7SelectListener( this);
        BasedataEdit datatpl = (BasedataEdit)getControl("datatpl");
        datatpl.addBeforeF7SelectListener( this);
    }

    /** 创建完成数据后初始化字段的值
     * 
      */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The configuration arrives as a serialized string under phm_billtemp_set. Deserializing
        // with data-entity state kept, then resetTempConf, then fillReferenceData and push, means
        // stale links are removed before the model sees the data. initModal and the snapshot run
        // after the push so they work on the loaded rows, not on an empty bill.
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        String tempConfString = (String) billShowParameter.getCustomParam("phm_billtemp_set");
        // With no passed configuration the model keeps its newly created data, and initModal still
        // builds rows from the selected cells.
        if (StringUtils.isNotEmpty(tempConfString)){
            final DataEntityDeserializerOption option = new DataEntityDeserializerOption();
            option.setIncludeDataEntityState( true);
            DynamicObject tempConf = (DynamicObject) DataEntitySerializer.deSerializerFromString(tempConfString, EntityMetadataCache.getDataEntityType("phm_billtemp_set"), option);
            resetTempConf( tempConf);
            BillModel model = (BillModel)this.getModel();
            model.fillReferenceData( new DynamicObject[] {tempConf} , tempConf.getDataEntityType());
            model.push( tempConf);
        }
        initModal();
        // The snapshot must be taken here, before any user edit, because checkMainFieldSetChange
        // compares the rows after save against this state.
        cacheMainDataLineFieldSet(); // 缓存主数据分录选择行的字段设置
    }

    /**
     * 缓存主数据分录选择行的字段设置：数据来源-数据表-字段名称-字段类型-字段逻辑
     */
    private void cacheMainDataLineFieldSet(){
        // Applies to the field setup only. selectline holds a column number as text, the value
        // given to the combo items in getSelectComboItems. The first field row whose cellcol
        // equals it has five values copied into a map and stored as JSON under
        // selectLineFieldSetMap; for example selectline "3" picks the row with cellcol 3.
        String confType = (String) this.getView().getFormShowParameter().getCustomParam("confType");
        if(StringUtils.equals("field",confType)){ // 字段设置
            String value = (String)this.getModel().getValue("selectline"); // 主数据设置-选择行
            if(StringUtils.isBlank(value)){
                return;
            }
            // A blank selectline has already returned, so the text reaching this point is expected
            // to be a plain integer.
            int selectLine = Integer.parseInt(value);
            DynamicObjectCollection fields = this.getModel().getEntryEntity("fieldentryentity"); // 单据模板-字段设置-表体
            // Only the first matching row is used, so with two rows on the same column the later
            // one never affects the snapshot.
            List<DynamicObject> selectLineFieldList = fields.stream().filter(x->(selectLine == x.getInt("cellcol"))).collect(Collectors.toList());
            if(selectLineFieldList.size() == 0){
                return;
            }
            DynamicObject selectLineFieldSet = selectLineFieldList.get(0);
            Map<String,String> selectLineFieldSetMap = new HashMap<>(5);
            selectLineFieldSetMap.put("dataresource",selectLineFieldSet.getString("dataresource"));
            selectLineFieldSetMap.put("datatable",selectLineFieldSet.getString("datatable"));
            selectLineFieldSetMap.put("fieldnumber",selectLineFieldSet.getString("fieldnumber"));
            selectLineFieldSetMap.put("fieldtype",selectLineFieldSet.getString("fieldtype"));
            selectLineFieldSetMap.put("fieldlogic",selectLineFieldSet.getString("fieldlogic"));
            this.getPageCache().put("selectLineFieldSetMap",SerializationUtils.toJsonString(selectLineFieldSetMap));
        }

    }
    /** 单据模板配置，清理不在关联数据表或模板中的数据源依赖
     */
    private void resetTempConf(DynamicObject tempConf) {
        // Builds the set of linked data-table ids from the dataTables parameter, where each
        // element holds its id under fbasedataid.id. An id of 0 counts as unset and is left alone.
        // Example: basetable 100 with linked ids {200} clears basetable, selectline, its type, the
        // SQL and its tag.
        BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
        String confType = (String) showParameter.getCustomParam("confType");
        List<Map<String,Object>> dataTables =  (List<Map<String, Object>>)this.getView().getFormShowParameter().getCustomParam("dataTables");
        Set<Long> tableIds = Sets.newHashSetWithExpectedSize(2);
        if(dataTables!= null && !dataTables.isEmpty()) {
            dataTables.forEach(table -> {
                Map<String,Object> baseDataId =  (Map<String,Object>) table.get("fbasedataid");
                Long masterid = (Long) baseDataId.get("id");
                tableIds.add(masterid);
            });
        }
        if (StringUtils.equals("basedataset", confType)){ // 主数据设置
            long basetableId = tempConf.getLong("basetable_id");
            if (basetableId !=0 && !tableIds.contains(basetableId)){
                tempConf.set("basetable_id",null);
                tempConf.set("selectline",null);
                tempConf.set("selectlinetype",null);
                tempConf.set("baseset",null);
                tempConf.set("sqlset_tag",null);
            }
        }
        // For the field setup, a configuration without a field collection skips the template and
        // table checks entirely.
        DynamicObjectCollection fields = tempConf.getDynamicObjectCollection( "fieldentryentity");
        if(StringUtils.equals("field",confType) && fields == null) { // 字段设置
            return ;
        }

        // Template ids come from billTemps in the same fbasedataid.id shape as the data tables.
        List<Map<String,Object>> billtemps =  (List<Map<String, Object>>)this.getView().getFormShowParameter().getCustomParam("billTemps");
        Set<Long> tplIds = Sets.newHashSetWithExpectedSize(2);
        if(billtemps!= null && !billtemps.isEmpty()) {
            billtemps.forEach(temp -> {
                Map<String,Object> baseDataId =  (Map<String,Object>) temp.get("fbasedataid");
                Long masterid = (Long) baseDataId.get("id");
                tplIds.add(masterid);
            });
        }

        // The two checks are independent, so a row can lose its template and its table in the same
        // pass. Losing the table also clears the template, field name, field number and start row,
        // because they were chosen from that table.
        for(DynamicObject field : fields) {
            long tplId = field.getLong("datatpl_id");
            long tableId = field.getLong("datatable_id");
            if (tplId != 0 && !tplIds.contains(tplId)) {
                field.set("datatpl_id", null);
                field.set("fieldformula", null);
                field.set("fieldformula_tag", null);
            }
            if (tableId != 0 && !tableIds.contains(tableId)) {
                field.set("datatable_id", null);
                field.set("datatpl_id", null);
                field.set("fieldname", null);
                field.set("fieldnumber", null);
                field.set("startrow", null);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    /** 初始化页面参数
     * 
      */
    private void initModal() {
        // The status parameter is copied into the model, and beforeClosed reads it back later. The
        // save button stays visible only for status "A".
        BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
        String status =(String) showParameter.getCustomParam("status");
        this.getModel().setValue("status",status);
        if (!StringUtils.equals("A", status)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"btlsave"});
        }

        String tempType = (String)showParameter.getCustomParam("tempType");
        String confType = (String)showParameter.getCustomParam("confType");
        // Each setup type hides the panels of the other two. A confType that matches none of them
        // hides nothing and builds no rows.
        if (StringUtils.equals("head",confType)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"fieldadvconap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"fieldsetpanelap"});
            createHeadEntryRow(false);
        }else if (StringUtils.equals("field",confType)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"headadvconap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"fieldsetpanelap"});
            createFieldEntryRow();
        }else if (StringUtils.equals("basedataset",confType)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"fieldadvconap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"headadvconap"});
            getSelectComboItems();
        }
    }

    /** 创建新选择的本辑表头信息
     * 
      */
    private void createHeadEntryRow(boolean isNewConf) {
        // When isNewConf is false, existing head rows are indexed by Cell, so matching a selected
        // cell to a row depends on Cell's equality. Merged cells are skipped. A matched cell only
        // gets its name refreshed when the text differs, and unmatched cells become new rows in
        // one batch.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String cells =(String)showParameter.getCustomParam("selectCells");
        if (cells == null) {
            return;
        }
        List<Cell> selectCells = (List<Cell>) SerializationUtils.fromJsonStringToList(cells, Cell.class);
        // Stays null when isNewConf is true, so every selected cell is then treated as new.
        Map<Cell,Cell> cellSets = null;
        if (!isNewConf){
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("headentryentity");
            cellSets = Maps.newHashMapWithExpectedSize( dynamicObjects.size());
            for (DynamicObject entry : dynamicObjects) {
                int col = entry.getInt("headcol");
                int row = entry.getInt("headrow");
                int seq = entry.getInt("seq");
                Cell cell = new Cell();
                cell.setRow( row);
                cell.setCol( col);
                cell.setSeq( seq);
                cell.setValue( entry.getString("headname"));
                cellSets.put(cell,cell);
            }
        }

        final AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // All writes happen between beginInit and endInit, the same pattern the change handlers
        // use; the grid is refreshed explicitly by updateView afterwards.
        model.beginInit();
        final TableValueSetter tvs = new TableValueSetter( HEADFIELDS);
        for(Cell cell : selectCells) {
            if (cell.getMerge() != null && cell.getMerge()){
                continue;
            }
            Cell oldCell = cellSets == null ? null : cellSets.get(cell);
            int seq = oldCell == null ? 0 :oldCell.getSeq();
            if (oldCell != null){ // 选择的行已经在当前分录内，检查名称是否修改，如果修改则设置新名称
                if (StringUtils.equals((String)cell.getValue(), (String) oldCell.getValue())){
                    continue;
                }
                // seq is the 1-based row number while setValue takes a 0-based index, so a row
                // with seq 3 is written at index 2.
                getModel().setValue("headname",cell.getValue(), seq-1);
                continue;
            }

            String position = SpreadUtils.xy2Pos( cell.getCol(), cell.getRow());
          // 新行！
            tvs.addRow(new Object[] { position,  cell.getCol(),cell.getRow(), cell.getValue()});
        }

        model.batchCreateNewEntryRow("headentryentity", tvs);

        model.endInit();
        this.getView().updateView("headentryentity");
    }

    /**
     * 创建新选择行的字段信息
     */
    private void createFieldEntryRow() {
        // Existing field rows are keyed by column number, one per column; a later row on the same
        // column replaces an earlier one in the map. A selected cell whose column is already set
        // is either renamed (same position) or reported as a duplicate (different row). Cells in
        // new columns are added in one batch.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String cells = (String) showParameter.getCustomParam( "selectCells");
        if (cells == null) {
            return;
        }
        List<Cell> selectCells = (List<Cell>) SerializationUtils.fromJsonStringToList( cells, Cell.class);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity( "fieldentryentity");
        Map<Integer, Cell> cellMaps = Maps.newHashMapWithExpectedSize( selectCells.size());
        dynamicObjects.forEach(c -> {
            int configuredCol = c.getInt( "cellcol");
            final Cell configuredCell = new Cell( c.getString( "fieldcellpo"), 0, configuredCol, c.getInt( "seq"));
            configuredCell.setValue( c.getString( "fieldcellname"));
            cellMaps.put( configuredCol, configuredCell);
        });
        StringBuilder errorMsg = new StringBuilder();
        int errorCunt = 0;
        final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        final TableValueSetter tvs = new TableValueSetter( FIELDS);
        for (Cell cell : selectCells) {
            if (cell.getMerge() != null && cell.getMerge()) {
                continue;
            }
            String position = SpreadUtils.xy2Pos( cell.getCol(), cell.getRow());
            String xPos = SpreadUtils.int2pos( cell.getCol());
            int col = cell.getCol();
            // Example: column 2 is set up from one cell. Selecting a cell in column 2 on another
            // row gives a different position string, so the cell is reported rather than added.
            Cell configuredCell = cellMaps.get( col);
            if (configuredCell != null) { // 列对应的行和单元格是否一致 不一致 已被修改过行
                if (StringUtils.equals( position, configuredCell.getPosition())) {

                    if (StringUtils.equals( (String) configuredCell.getValue(), (String) cell.getValue())) {
                        continue;
                    }
                    // As with head rows, seq is 1-based and the model index is seq minus 1.
                    model.setValue( "fieldcellname", cell.getValue(), configuredCell.getSeq() - 1);
                    continue;

                }
                errorMsg.append( position).append( ResManager.loadKDString( ":与已设置的表列存在重复列。\n", "BillTempTableSetPlugin_0", "mmc-phm-formplugin"));
                errorCunt +=1;
                continue;
            }
            // 新行！
            tvs.addRow( new Object[]{position, col, cell.getValue(), xPos});
        }
        model.batchCreateNewEntryRow( "fieldentryentity", tvs);
        model.endInit();
        this.getView().updateView( "fieldentryentity");
        // A single duplicate is shown as a tip notification; two or more are shown together in a
        // message box, one line each.
        if (StringUtils.isNotEmpty( errorMsg) && errorCunt == 1) {
            this.getView().showTipNotification( errorMsg.toString());
        }else if(StringUtils.isNotEmpty( errorMsg) && errorCunt > 1) {
            this.getView().showMessage( "", errorMsg.toString(), MessageTypes.Default);
        }

    }

    /** 单击事件
     */
    @Override
    public void click(EventObject evt) {
        // Routes the four keys registered in registerListener to the form each one opens. Any
        // other key does nothing here.
        super.click(evt);
        Control control =(Control)evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals("fieldnumber", key)){
            openDataTableCloumnsForm();
        }else if (StringUtils.equals("headcelllogic", key)){
            openHeadFormluaForm();
        }else if (StringUtils.equals("calculateconf", key)){
            openFieldFormluaForm();
        }else if (StringUtils.equals("baseset", key)){
            openBaseDataSetForm();
        }
    }

    /** 打开Sql编辑表单
     */
    private void openBaseDataSetForm() {
        // basetableId is passed as is and may be null. The current SQL and its stored tag are
        // passed only when set. Without selectlinetype the form is not shown and a tip asks for
        // the field type to be set first.
        Long basetableId =  (Long)this.getModel().getValue("basetable_id");
        FormShowParameter listShowParameter = new FormShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("phm_basedata_set");
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "basedataClose"));
        listShowParameter.setCustomParam("basetableId", basetableId);
        Object baseset = this.getModel().getValue("baseset");
        Object sqlset = this.getModel().getValue("sqlset_tag");
        if (Objects.nonNull(baseset)){
            listShowParameter.setCustomParam("sql", baseset.toString());
        }

        if (Objects.nonNull(sqlset)){
            listShowParameter.setCustomParam("storevalue_tag", sqlset.toString());
        }

        Object selectlinetype = this.getModel().getValue("selectlinetype");
        if (selectlinetype == null){
            this.getView().showTipNotification( ResManager.loadKDString( "字段类型为空，请对选择列进行字段类型进行设置。", "BillTempTableSetPlugin_1", "mmc-phm-formplugin"));
            return;
        }
        listShowParameter.setCustomParam("fieldType", selectlinetype.toString());
        this.getView().showForm(listShowParameter);
    }

    /** 打开表头公式设置
     */
    private void openHeadFormluaForm() {
        // Works on the first selected head row, so a row is expected to be selected. Position,
        // current expression and name go to the header-setting form, whose result returns under
        // action "headcelllogic".
        final EntryGrid entryGrid = (EntryGrid) this.getView().getControl("headentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        int selectRow = selectRows[0];
        String targetVariable = (String)this.getModel().getValue("headcellpo", selectRow);

        String expression = (String)this.getModel().getValue("headcelllogic", selectRow);
        String headname = (String)this.getModel().getValue("headname", selectRow);


        FormShowParameter listShowParameter = new FormShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("phm_tableheader_setting");
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "headcelllogic"));
        listShowParameter.setCustomParam("targetVariable", targetVariable);
        listShowParameter.setCustomParam("expression", expression);
        listShowParameter.setCustomParam("name", headname);
        this.getView().showForm(listShowParameter);

    }

    /** 公式设置
     */
    private void openFieldFormluaForm() {
        // Uses the first selected field row. Only BIGINT and DECIMAL field types may be
        // configured. Source "2" opens the template formula form, source "4" opens the calculation
        // form, and other sources do nothing and show no message.
        final EntryGrid entryGrid = (EntryGrid) this.getView().getControl("fieldentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        int selectRow = selectRows[0];
        String dataResource = (String)this.getModel().getValue("dataresource", selectRow);
        String fieldtype= (String)this.getModel().getValue("fieldtype", selectRow);
        if(!"BIGINT".equals(fieldtype) && !"DECIMAL".equals(fieldtype)) {
            this.getView().showTipNotification(  ResManager.loadKDString(  "数据类型为整数和浮点数的才能进行计算条件配置。", "BillTempTableSetPlugin_2", "mmc-phm-formplugin"));
            return;
        }
        if( StringUtils.equals("2", dataResource)) {
            openDataTempForluaForm(selectRow);
        }else if(StringUtils.equals("4",dataResource)) {
            openCalculateForluaForm(selectRow);
        }
    }

    /**
     * 配置常规计算公式
     */
    private void openCalculateForluaForm(int selectRow) {
        // cellcol is read as an Integer and turned into its int2pos form for the calculation form.
        // The result returns under action "cellCalculate" and lands in calculateconf of the
        // selected row.
        Integer cellcol = (Integer) getModel().getValue("cellcol", selectRow);
        String calculateconf = (String)this.getModel().getValue("calculateconf", selectRow);

        String col = SpreadUtils.int2pos( cellcol);
        FormShowParameter listShowParameter = new FormShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("phm_tplcalculate_set");
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "cellCalculate"));
        listShowParameter.setCustomParam("col", col);
        listShowParameter.setCustomParam("calculateconf", calculateconf);
        this.getView().showForm(listShowParameter);
    }

    /** 从数据模板中取值的 公式设置
     * @param selectRow  目标单元格行号
     */
    private void openDataTempForluaForm(final int selectRow) {
        // A template id of null or 0 both mean no template, and the form is then not opened. The
        // close action "calculateconf" matches the property name, and afterSetFieldLogic handles
        // it.
        String targetVariable = (String) getModel().getValue("fieldcellpo", selectRow);

        String fieldformula = (String)this.getModel().getValue("fieldformula", selectRow);
        String fieldtype=(String)this.getModel().getValue("fieldtype", selectRow);
        Object format = this.getModel().getValue("format", selectRow);
        Long sourceTempId = (Long)getModel().getValue("datatpl_id", selectRow);
        if (sourceTempId == null || sourceTempId ==0){
            this.getView().showTipNotification( ResManager.loadKDString( "请先选择数据模板。", "BillTempTableSetPlugin_3", "mmc-phm-formplugin"));
            return;
        }

        FormShowParameter listShowParameter = new FormShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("phm_tableline_setting");
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "calculateconf"));
        listShowParameter.setCustomParam("targetline", targetVariable);
        listShowParameter.setCustomParam("expressionAll", fieldformula);
        listShowParameter.setCustomParam("targetType", fieldtype);
        listShowParameter.setCustomParam("sourceTempId",sourceTempId);
        listShowParameter.setCustomParam("format",format);

        // 维度公式树 本辑数据维度属性值集合
        Map<String,String> sourceTreeMap = new HashMap<>(16);
        // Every field row with a non-blank position becomes a tree node: the key is the trimmed
        // position, "_", then the trimmed name or "Null" if blank, and the value is the trimmed
        // position. Example: position "X1 " and name " Qty" give key "X1_Qty" mapped to "X1";
        // identical keys overwrite each other.
        DynamicObjectCollection fieldentryentity = this.getModel().getEntryEntity("fieldentryentity");
        for(DynamicObject dynamicObject : fieldentryentity){
            String fieldcellname = dynamicObject.getString( "fieldcellname");
            String fieldcellpo=dynamicObject.getString("fieldcellpo");
            if (StringUtils.isBlank( fieldcellpo)){
                continue;
            }
            String treeNodeName = fieldcellpo.trim().concat( "_").concat( StringUtils.isBlank( fieldcellname)?"Null":fieldcellname.trim());
            sourceTreeMap.put( treeNodeName,  fieldcellpo.trim());
        }
        // The map is passed as a JSON string built with fastjson, not as a map object.
        listShowParameter.setCustomParam("targetTreeMap", JSONObject.toJSONString(sourceTreeMap));

        this.getView().showForm(listShowParameter);


    }

    /** 打开数据表字段选择列表
     */
    private void openDataTableCloumnsForm() {

        // Uses the first selected field row. A table must be chosen and the data source must be
        // "1" (data table) before the column list opens. The list is a 600x420 modal, and its
        // selection comes back through afterSelectTableField.
        final EntryGrid entryGrid = (EntryGrid) this.getView().getControl("fieldentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        int selectRow = selectRows[0];

        Long dataTableId = (Long)this.getModel().getValue("datatable_id", selectRow);


        String dataresource = (String)this.getModel().getValue("dataresource", selectRow);
        if (dataTableId ==null){
            this.getView().showTipNotification( ResManager.loadKDString( "请选择数据表。", "BillTempTableSetPlugin_4", "mmc-phm-formplugin"));
            return;
        }
        if (!StringUtils.equals("1", dataresource)){
            this.getView().showTipNotification( ResManager.loadKDString( "数据来源必须为数据表，不能设置字段。", "BillTempTableSetPlugin_5", "mmc-phm-formplugin"));
            return;
        }

        FormShowParameter listShowParameter = new FormShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("600px");
        css.setHeight("420px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setFormId("phm_datatable_cloumnlist");
        listShowParameter.setCloseCallBack(new CloseCallBack(this, DATATABLE_CLOUMNLIST_CLOSE));
        listShowParameter.setCustomParam("dataTableId", dataTableId);
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is handled, and its row index selects which entry
        // row the handlers reset.
        final IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        final ChangeData[] changeDatas = e.getChangeSet();
        final ChangeData data = changeDatas[0];
        if (StringUtils.equals("dataresource", name)){ // 数据来源联动清空值
            afterDataResourceChange( data);
        } else if (StringUtils.equals("basetable", name)){ // 清空sql
            getModel().setValue("baseset",null);
        } else if (StringUtils.equals("datatable", name)){ // datatable
            afterDataTableChange(data);
        }else if (StringUtils.equals("datatpl", name)) { // 模板清空
            afterDataTplChange( data);

        }else if (StringUtils.equals("fieldnumber", name)){
            afterFieldNumberChange(data);
        }else if (StringUtils.equals("calculateconf", name)){
            afterCalculateconfChange( data);
        }else if (StringUtils.equals("fieldlogic", name)) {
            afterFieldLogicChange( data);
        }else if (StringUtils.equals("selectline", name)) {
            // Clearing selectline returns before any reset, so the type, table and SQL of the
            // previous choice stay in place.
            if (data.getNewValue() == null){
                return;
            }
            // Choosing a new select line first clears the main-data values tied to the old one.
            // Then the field row on that column supplies the type. Only logic "1" rows also preset
            // basetable to their data table.
            getModel().setValue("selectlinetype", null);
            getModel().setValue("basetable", null);
            getModel().setValue("baseset", null);
            getModel().setValue("sqlset_tag", null);
            final DynamicObject dataTableSet = getBaseTableSet( data.getNewValue().toString());
            if (dataTableSet == null){
                return;
            }
            getModel().setValue("selectlinetype", dataTableSet.getString("fieldtype"));
            if ("1".equals(dataTableSet.getString("fieldlogic"))) { // 选选为对应的数据表
                getModel().setValue("basetable", dataTableSet.getLong("datatable_id"));
            }
        }
    }

    /**
     * Acts only when calculateconf becomes empty. It then clears the formula and its tag and sets
     * format back to 2, inside init mode, then refreshes those cells. A non-empty value, such as
     * the configured marker, leaves the row alone.
     */
    private void afterCalculateconfChange(final ChangeData data) {
        if (data == null){
            return;
        }
        int index = data.getRowIndex();
        final String newValue = (String)data.getNewValue();
        if (StringUtils.isNotEmpty( newValue)){
            return;
        }
        getModel().beginInit();
        getModel().setValue( "fieldformula",null, index);
        getModel().setValue( "format",2, index);
        getModel().setValue( "fieldformula_tag",null, index);

        getModel().endInit();
        getView().updateView("fieldformula",index);
        getView().updateView("fieldformula_tag",index);
        getView().updateView("format",index);
    }

    /**
     * Any change of field logic clears the row's start row.
     */
    private void afterFieldLogicChange(final ChangeData data) {
        if (data == null){
            return;
        }
        int index = data.getRowIndex();

        getModel().beginInit();
        getModel().setValue( "startrow",null, index);
        getModel().endInit();
        getView().updateView("startrow",index);
    }

    /**
     * Matches the given text against cellcol read as a string, so "3" finds the row with column 3.
     * It returns the first match, or null when no row matches.
     */
    private DynamicObject getBaseTableSet(final String data) {
        final DynamicObjectCollection fieldentryentity = getModel().getEntryEntity("fieldentryentity");
        List<DynamicObject> fieldcellpo = fieldentryentity.stream().filter(x -> (data.equals(x.getString("cellcol")))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty( fieldcellpo)){
            return null;
        }
        return fieldcellpo.get(0);

    }

    /**
     * A non-empty field number sets the row's field logic to "2". An empty or null number clears
     * the logic.
     */
    private void afterFieldNumberChange(final ChangeData data) {
        if (data == null) return;
        final String name = (String)data.getNewValue();
        String logic = "2";
        int index = data.getRowIndex();
        if (StringUtils.isEmpty(name)){
            logic = null;
        }
        getModel().setValue("fieldlogic", logic, index);
    }

    /**
     * Only rows with field logic "1" or "4" become select-line choices. Each is labelled
     * position(name) and valued by its cellcol text, which is the text selectline later stores and
     * cacheMainDataLineFieldSet parses.
     */
    private void getSelectComboItems() {
        final DynamicObjectCollection fieldentryentity = getModel().getEntryEntity("fieldentryentity");
        ComboEdit comboEdit = (ComboEdit) getControl("selectline");

        List<ComboItem> selectlineData = new ArrayList<>(fieldentryentity.size());

        for (final DynamicObject dynamicObject : fieldentryentity) {
            if (!"1".equals(dynamicObject.getString("fieldlogic")) && !"4".equals(dynamicObject.getString("fieldlogic"))){
                continue;
            }
            selectlineData.add( new ComboItem( new LocaleString( dynamicObject.getString("fieldcellpo").concat("(").concat(dynamicObject.getString("fieldcellname")).concat(")")), dynamicObject.getString("cellcol")));
        }
        comboEdit.setComboItems( selectlineData);
    }

    /**
     * Choosing a template on a row whose source is not "2" quietly resets the template to null. On
     * a template row, the old calculation, formula and format are reset because they belonged to
     * the previous template.
     */
    private void afterDataTplChange(final ChangeData data) {
        if (data == null){
            return;
        }
        DynamicObject table =(DynamicObject) data.getNewValue();
        Long newValue = null;
        if(table != null){
            newValue = table.getLong("id");
        }
        final int index = data.getRowIndex();
        final String dataresource =(String) getModel().getValue("dataresource", index);
        if (!StringUtils.equals("2", dataresource)) {
            getModel().beginInit();
            getModel().setValue("datatpl", null, index);
            getModel().endInit();
            getView().updateView("datatpl",index);
        }else {
            getModel().beginInit();
            getModel().setValue("calculateconf", null, index);
            getModel().setValue("fieldformula", null, index);
            getModel().setValue("format", 2, index);
            getModel().endInit();
            getView().updateView("calculateconf",index);
            getView().updateView("fieldformula",index);
            getView().updateView("format",index);
        }


    }

    /**
     * A table chosen on a row whose source is not "1" is reset to null and the handler returns.
     * Otherwise the field number and name are cleared, since they were picked from the previous
     * table.
     */
    private void afterDataTableChange(final ChangeData data) {
        if (data == null){
            return;
        }
        DynamicObject table =(DynamicObject) data.getNewValue();
        Long newValue = null;
        if(table != null){
            newValue = table.getLong("id");
        }

        final int index = data.getRowIndex();
        final String dataresource =(String) getModel().getValue("dataresource", index);
        if (!StringUtils.equals("1", dataresource)){
            getModel().beginInit();
            getModel().setValue("datatable", null, index);
            getModel().endInit();
            getView().updateView("datatable",index);
            return;
        }
        getModel().setValue("fieldnumber", null, index);
        getModel().setValue("fieldname", null, index);
    }

    /**
     * fieldlogic is written before the init block, unlike the resets below. Every other value that
     * depends on the source is cleared, format goes back to 2, and each affected cell is refreshed
     * after endInit.
     */
    private void afterDataResourceChange(final ChangeData data) {
        if (data == null){
            return;
        }
        final String newValue = (String)data.getNewValue();
        final int index = data.getRowIndex();

        // Each data source fixes the field logic: "2" gives "3", "3" gives "4", "4" gives "5", "5"
        // gives "6", and "1" or anything else clears it. The field type defaults to NVARCHAR, and
        // to DECIMAL for calculation source "4". A null new value also clears it.
        String fieldlogic = null;
        // 数据来源（1数据表 2模板 3主模板 4常规计算）
        String fileType = FieldType.NVARCHAR.getValue();
        // A switch on a null String would throw, so a null new value is mapped to empty text and
        // falls to the default branch.
        switch (newValue == null ? "" : newValue) {
            case "2":
                fieldlogic = "3";
                break;
            case "3":
                fieldlogic = "4";
                break;
            case "4":
                fieldlogic = "5";
                fileType = FieldType.DECIMAL.getValue();
                break;
            case "5":
                fieldlogic = "6";
                break;
            default: break;
        }


        getModel().setValue("fieldlogic", fieldlogic, index);
        getModel().beginInit();
        getModel().setValue("datatable", null, index);
        getModel().setValue("datatpl", null, index);
        getModel().setValue("calculateconf", null, index);
        getModel().setValue("fieldformula", null, index);
        getModel().setValue("format", 2, index);
        getModel().setValue("fieldformula_tag", null, index);
        getModel().setValue("fieldnumber", null, index);
        getModel().setValue("fieldtype", fileType, index);
        getModel().setValue("fieldname", null, index);
        getModel().setValue("startrow", null, index);
        getModel().endInit();

        getView().updateView("datatable",index);
        getView().updateView("datatpl",index);
        getView().updateView("calculateconf",index);
        getView().updateView("fieldformula",index);
        getView().updateView("format",index);
        getView().updateView("fieldnumber",index);
        getView().updateView("fieldformula_tag",index);
        getView().updateView("fieldtype",index);
        getView().updateView("fieldname",index);
        getView().updateView("startrow",index);


    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id set by each opener decides which handler reads the returned data. Unknown
        // ids are ignored.
        String actionid = closedCallBackEvent.getActionId();

        switch (actionid) {
            case DATATABLE_CLOUMNLIST_CLOSE:
                afterSelectTableField( closedCallBackEvent);
                break;
            case "headcelllogic":
                afterSetHeadLogic( closedCallBackEvent);
                break;
            case "calculateconf":
                afterSetFieldLogic( closedCallBackEvent);
                break;
            case "basedataClose":
                afterBasedataClose( closedCallBackEvent);
                break;
            case "cellCalculate":
                afterSetCalculate( closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * The returned string is stored as calculateconf on the first selected field row. The
     * selection is expected to be the row that opened the calculation form.
     */
    private void afterSetCalculate(final ClosedCallBackEvent closedCallBackEvent) {
        String returnDate = (String)closedCallBackEvent.getReturnData();
        if (returnDate == null){
            return;
        }
        final EntryGrid entryGrid = (EntryGrid) this.getView().getControl("fieldentryentity");
        int[] selectIndexRows = entryGrid.getSelectRows();
        int selectIndex = selectIndexRows[0];
        getModel().setValue("calculateconf",returnDate,selectIndex );
    }

    /**
     * The returned map carries the SQL under "sql" and its stored form under "storevalue_tag";
     * they fill baseset and sqlset_tag. Closing without data changes nothing.
     */
    private void afterBasedataClose(final ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if(returnData == null) {
            return;
        }

        Map<String,String> dataMap = (Map<String,String>)returnData;
        getModel().setValue("baseset",dataMap.get("sql"));
        getModel().setValue("sqlset_tag",dataMap.get("storevalue_tag"));

    }

    /**
     * The header form returns a string array: element 0 goes to headcelllogic and element 1 to
     * headformula of the first selected head row.
     */
    private void afterSetHeadLogic(final ClosedCallBackEvent closedCallBackEvent) {

        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        String[] data=(String[]) returnData;

        final EntryGrid entryGrid = (EntryGrid) this.getView().getControl("headentryentity");
        int[] selectIndexRows = entryGrid.getSelectRows();
        int selectIndex = selectIndexRows[0];
        getModel().setValue("headcelllogic",data[0],selectIndex);
        getModel().setValue("headformula",data[1],selectIndex);
    }

    /**
     * Formula and format come from the returned map. calculateconf receives a localized configured
     * marker, non-empty text that afterCalculateconfChange treats as set. The three writes are
     * made in init mode and then refreshed.
     */
    private void afterSetFieldLogic(final ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if(returnData == null) {
            return;
        }

        Map<String,Object> data = (Map<String,Object>)returnData;
        final EntryGrid entryGrid = (EntryGrid) this.getView().getControl("fieldentryentity");
        int[] selectIndexRows = entryGrid.getSelectRows();
        int selectIndex = selectIndexRows[0];
        getModel().beginInit();
        getModel().setValue("fieldformula",data.get("formula"),selectIndex);
        getModel().setValue( "format",data.get("format"),selectIndex);
        getModel().setValue( "calculateconf", ResManager.loadKDString(  "已配置", "BillTempTableSetPlugin_6", "mmc-phm-formplugin"),selectIndex);
        getModel().endInit();
        getView().updateView("fieldformula",selectIndex);
        getView().updateView("calculateconf",selectIndex);
        getView().updateView("format",selectIndex);
    }

    /**
     * Fields are mapped across names: the column's description becomes fieldname, its name becomes
     * fieldnumber, and its type becomes fieldtype, all on the first selected row.
     */
    private void afterSelectTableField(final ClosedCallBackEvent closedCallBackEvent) {


        Object returnData = closedCallBackEvent.getReturnData();
        if(returnData == null) {
            return;
        }
        DynamicObject field =(DynamicObject)returnData;
        final EntryGrid entryGrid = (EntryGrid) this.getView().getControl("fieldentryentity");
        int[] selectIndexRows = entryGrid.getSelectRows();
        int selectIndex = selectIndexRows[0];

        getModel().setValue("fieldname",field.getString("fielddescription"),selectIndex);
        getModel().setValue("fieldnumber",field.getString("fieldname"),selectIndex);
        getModel().setValue("fieldtype",field.getString("fieldtype"),selectIndex);


    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // A save is cancelled unless sameOrg is exactly true; a missing flag counts as false.
        // confType is stored as an operation variable so afterDoOperation can read it from the
        // same operation.
        FormOperate operate = (FormOperate)args.getSource();
        String key = operate.getOperateKey();
        if (StringUtils.equals("dosave", key)){
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            String confType = (String)showParameter.getCustomParam("confType");
            Boolean sameOrg = (Boolean)showParameter.getCustomParam("sameOrg");
            if (sameOrg == null || !sameOrg){
                this.getView().showTipNotification( ResManager.loadKDString( "不能修改非本组织创建的数据。", "BillTempTableSetPlugin_7", "mmc-phm-formplugin"));
                args.setCancel(true);
                return;
            }
            operate.getOption().setVariableValue("confType", confType);
        }else if ("deletefieldentry".equals(key)) {
            // For each selected row with a position, collects the 1-based row number mapped to its
            // position, and its column number. The numbers are used in the reference error, and
            // the columns are used in the select-line check.
            final EntryGrid entryGrid = (EntryGrid) this.getView().getControl("fieldentryentity");
            int[] selectRows = entryGrid.getSelectRows();
            List<Integer> selectList =new ArrayList<>( selectRows.length);
            Map<String,String> lineToCellColPoMap = new HashMap<>(selectRows.length);
            List<Integer> cellColList = new ArrayList<>(selectRows.length);
            for(int selectRow:selectRows) {
                selectList.add(selectRow);
                // 选择行集合
                Object fieldcellpo = getModel().getValue("fieldcellpo",selectRow);
                // 选择列行、列编码
                if(fieldcellpo != null){
                    lineToCellColPoMap.put(Integer.toString(selectRow + 1),fieldcellpo.toString());

                    Object cellCol = getModel().getValue("cellcol",selectRow);
                    cellColList.add((Integer)cellCol);
                }

            }
            // 是否被其它公式条件要引用
            DynamicObjectCollection fieldentryentity = this.getModel().getEntryEntity( "fieldentryentity");
            // Rows being deleted are skipped, and so are rows without a formula. The first other
            // row whose formula refers to a position being deleted cancels the delete with an
            // error naming both row numbers.
            for(int i=0 ; i<fieldentryentity.size();i++) {
                if (selectList.contains(i)) {
                    continue;
                }

                String expressionAll = fieldentryentity.get(i).getString("fieldformula");
                if (StringUtils.isBlank(expressionAll)){
                    continue;
                }
                // The referenced cell is the fourth '&' part, cut at its first ')', then the
                // second comma item, trimmed. Example: "a&b&c&F(k, X1)" gives "F(k, X1" and then
                // "X1".
                String[] formulaSplit = expressionAll.split("&");
                String[] split = formulaSplit[3].split("\\)");
                String[] conditionFormulaSplit = split[0].split(",");
                String targetConditionCell = conditionFormulaSplit[1].trim();
                for (Map.Entry<String, String> stringStringEntry : lineToCellColPoMap.entrySet()) {
                    if (StringUtils.equals(stringStringEntry.getValue(), targetConditionCell)){
                        this.getView().showErrorNotification(ResManager.loadKDString("第","BillTempTableSetPlugin_8",
                                                "mmc-phm-formplugin",new Object[0])
                                        .concat(stringStringEntry.getKey())
                                        .concat(ResManager.loadKDString("行数据被第","BillTempTableSetPlugin_9",
                                                "mmc-phm-formplugin",new Object[0]))
                                        .concat(Integer.toString(i+1))
                                        .concat(ResManager.loadKDString("行数据引用。","BillTempTableSetPlugin_10",
                                                "mmc-phm-formplugin",new Object[0])));
                        args.setCancel(true);
                        return;

                    }
                }

            }
            // When the deleted rows include the column chosen as select line, a flag is put in the
            // page cache so that the next successful save asks to clear the main-data setup.
            String value = (String)this.getModel().getValue("selectline");
            if(StringUtils.isNotBlank(value) && cellColList.contains(Integer.parseInt(value))) {
                this.getPageCache().put("deleteMainLine","true");
            }


        }


    }

    /**
     * Returns true when any of the five snapshot values (source, table, field number, type, logic)
     * differs from the current row on the select-line column. With no snapshot, or no row on that
     * column, it returns false.
     */
    private boolean checkMainFieldSetChange() {
        String selectLineFieldSetMapString = this.getPageCache().get("selectLineFieldSetMap");
        if(StringUtils.isBlank(selectLineFieldSetMapString)){
            return false;
        }

        Map<String,String> selectLineFieldSetMap =  (Map<String,String>)SerializationUtils.fromJsonString(selectLineFieldSetMapString,Map.class);
        int selectLine = Integer.parseInt(this.getModel().getValue("selectline").toString());
        DynamicObjectCollection fields = this.getModel().getEntryEntity("fieldentryentity"); // 单据模板-字段设置-表体
        List<DynamicObject> selectLineFieldList = fields.stream().filter(x->(selectLine == x.getInt("cellcol"))).collect(Collectors.toList());
        if(selectLineFieldList.size() == 0){
            return false;
        }
        DynamicObject selectLineFieldSet = selectLineFieldList.get(0);

        boolean dataResource = StringUtils.equals(selectLineFieldSetMap.get("dataresource"),selectLineFieldSet.getString("dataresource"));
        boolean dataTable = StringUtils.equals(selectLineFieldSetMap.get("datatable"),selectLineFieldSet.getString("datatable"));
        boolean fieldNumber = StringUtils.equals(selectLineFieldSetMap.get("fieldnumber"),selectLineFieldSet.getString("fieldnumber"));
        boolean fieldType = StringUtils.equals(selectLineFieldSetMap.get("fieldtype"),selectLineFieldSet.getString("fieldtype"));
        boolean fieldLogic = StringUtils.equals(selectLineFieldSetMap.get("fieldlogic"),selectLineFieldSet.getString("fieldlogic"));
        return !dataResource || !dataTable || !fieldNumber || !fieldType || !fieldLogic;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event){
        super.confirmCallBack(event);
        String action = event.getCallBackId();
        if (StringUtils.equals("clearMainDataSet", action)){
            if (event.getResult() == MessageBoxResult.Yes) {
                OperateParameter operateParameter = new OperateParameter("pass", Boolean.TRUE);
                // 主数据设置，清空配置值
                this.getModel().setValue("basetable_id",null);
                this.getModel().setValue("selectline",null);
                this.getModel().setValue("selectlinetype",null);
                this.getModel().setValue("baseset",null);
                this.getModel().setValue("sqlset_tag",null);
                this.getView().invokeOperation("dosave", operateParameter);
            } else {
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        FormOperate operate = (FormOperate)args.getSource();
        if (StringUtils.equals("dosave", key)){
            if (args.getOperationResult().isSuccess() ){

                String confType = (String)operate.getOption().getVariableValue("confType");

                Map<String, Object> parameter = operate.getParameter();
                if (parameter.size() == 0 && StringUtils.equals("field",confType)) {
                    String deleteMainLine = this.getPageCache().get("deleteMainLine");
                    if (StringUtils.isNotBlank(deleteMainLine) || checkMainFieldSetChange()){
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("clearMainDataSet", this);
                        this.getView().showConfirm( ResManager.loadKDString( "主数据设置 - 选择列发生改变，将清空主数据设置", "BillTempTableSetPlugin_11", "mmc-phm-formplugin"),
                                MessageBoxOptions.OKCancel, confirmCallBackListener);
                        return;
                    }
                }

                this.getPageCache().put("dosave", "dosave");
                DynamicObject dynamicObject = this.getModel().getDataEntity(true);
                this.getView().returnDataToParent(dynamicObject);
                this.getView().close();
            }

        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if ( StringUtils.equals( "basetable", propertyName)) {
            // A missing select line is treated as empty text; the value is converted to text for
            // getBaseTableSet.
            Object selectlineValue = getModel().getValue("selectline");
            String selectline = selectlineValue == null ? "" : selectlineValue.toString();
            final DynamicObject dataTableSet = getBaseTableSet( selectline);
            List<Map<String, Object>> dataTables =  (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("dataTables");
            if(dataTables == null || dataTables.isEmpty()) {
                this.getView().showTipNotification( ResManager.loadKDString( "请设置关联数据表。", "BillTempTableSetPlugin_12", "mmc-phm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<Long> dataTableIds = Lists.newArrayListWithExpectedSize( dataTables.size());
            if (dataTableSet != null && "1".equals(dataTableSet.getString("fieldlogic"))){
                dataTableIds.add( dataTableSet.getLong("datatable_id"));
            }else {
                dataTables.forEach(table -> {
                    Map<String,Object> baseDataId =  (Map<String,Object>) table.get("fbasedataid");
                    Long masterid = (Long) baseDataId.get("id");
                    dataTableIds.add(masterid);
                });
            }
            QFilter qFilter = new QFilter("id", "in", dataTableIds);
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            showParameter.setFormId("bos_listf7");
            showParameter.getListFilterParameter().setFilter(qFilter);


        }

        else if ( StringUtils.equals( "datatable", propertyName)) {
            // datatable choices are limited to the linked data-table ids. The filter is added to
            // the list's existing QFilters, not set in their place, and with no linked tables the
            // selection is cancelled.
            List<Map<String, Object>> dataTables =  (List<Map<String, Object>>)this.getView().getFormShowParameter().getCustomParam("dataTables");
            if(dataTables == null || dataTables.isEmpty()) {
                this.getView().showTipNotification( ResManager.loadKDString( "请设置关联数据表。", "BillTempTableSetPlugin_12", "mmc-phm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<Long> dataTableIds = Lists.newArrayListWithExpectedSize( dataTables.size());

            dataTables.forEach(table -> {
                Map<String,Object> baseDataId =  (Map<String,Object>) table.get("fbasedataid");
                Long masterid = (Long) baseDataId.get("id");
                dataTableIds.add(masterid);
            });

            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.setFormId("bos_listf7");
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("id", "in", dataTableIds));
        }
        else if ( StringUtils.equals( "datatpl", propertyName)) {
            // datatpl choices are limited to the ids under billTemps, added to the existing
            // filters. With no linked templates the selection is cancelled with a tip.
            List<Map<String, Object>> billtemps =  (List<Map<String, Object>>)this.getView().getFormShowParameter().getCustomParam("billTemps");

            if((billtemps == null) || billtemps.isEmpty()) {
                this.getView().showTipNotification( ResManager.loadKDString( "请设置关联数据模板。", "BillTempTableSetPlugin_13", "mmc-phm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            List<Long> billTempIds = Lists.newArrayListWithExpectedSize( billtemps.size());

            billtemps.forEach(temp -> {
                Map<String,Object> baseDataId =  (Map<String,Object>) temp.get("fbasedataid");
                Long masterid = (Long) baseDataId.get("id");
                billTempIds.add(masterid);
            });

            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.setFormId("bos_listf7");
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("id", "in", billTempIds));



        }


    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed( e);
        String status = (String)getModel().getValue("status");
        if (!StringUtils.equals(StatusEnum.SAVE.getValue(), status)){
            e.setCheckDataChange(false);
        }
        if (StringUtils.equals("dosave", getPageCache().get("dosave"))){
            e.setCheckDataChange(false);
            getPageCache().remove("dosave");
        }
    }
}
