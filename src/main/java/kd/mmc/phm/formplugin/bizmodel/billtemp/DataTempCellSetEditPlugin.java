/*
 * Edits the per-cell settings of a data-entry template in a form opened by a parent view. When new
 * data is created, it may deserialize a configuration passed in a custom parameter. Links to data
 * templates outside the parent's allowed set are cleared, and the result is pushed into the model.
 * Entry rows are then added for selected spreadsheet cells that are not already present. Changing
 * a row's data source or data template clears that row's calculation fields, and the calculateconf
 * button opens a modal form whose returned values are written back to the selected row. After a
 * successful save, the entity goes back to the parent, and a page-cache flag skips the
 * unsaved-changes check when the form closes.
 */
package kd.mmc.phm.formplugin.bizmodel.billtemp;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.mmc.phm.common.StatusEnum;
import kd.mmc.phm.common.spread.SpreadUtils;
import kd.mmc.phm.common.spread.model.Cell;

/**
 * @Description: 数据填报模板单元格配置编辑插件
 */
public class DataTempCellSetEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Field keys in the same order as the values each row passes to the TableValueSetter in
     * buildCellConf: position, row, column.
     */
    private static final String[] CELLENTRY = new String[] { "cellposition", "cellrow", "cellcol" };

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on calculateconf reach click(), which opens the calculation form.
        this.addClickListeners(new String[] { "calculateconf" });
        BasedataEdit datatpl = (BasedataEdit)this.getControl("datatemps");
        // Registering here lets beforeF7Select limit which templates can be picked.
        datatpl.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        buildCellConf();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        ChangeData[] changeDatas = e.getChangeSet();
        // Only the first change in the set is used, and its row index tells which entry row to
        // reset.
        ChangeData data =changeDatas[0];
        if (StringUtils.equals("dataresource", name)) {
            this.afterDataResourceChange(data);
        }
        if (StringUtils.equals("datatemps", name)) {
            this.afterDataTplChange(data);
        }
    }

    /**
     * The row's calculation config and formula no longer match the newly chosen template, so they
     * are cleared and format is set back to 2. The setValue calls sit between beginInit and
     * endInit so they do not fire propertyChanged again. updateView then refreshes each field on
     * the client.
     */
    private void afterDataTplChange(ChangeData data) {
        if(data==null){
            return;
        }
        int index = data.getRowIndex();
        this.getModel().beginInit();
        this.getModel().setValue("calculateconf", null, index);
        this.getModel().setValue("format", 2, index);
        this.getModel().setValue("formula", null, index);
        this.getModel().endInit();
        this.getView().updateView("calculateconf", index);
        this.getView().updateView("format", index);
        this.getView().updateView("formula", index);
    }

    /**
     * A new data source makes the row's template choice invalid, so it is cleared along with
     * everything that afterDataTplChange clears.
     */
    private void afterDataResourceChange(ChangeData data) {
        if(data==null){
            return;
        }
        int index = data.getRowIndex();
        this.getModel().beginInit();
        this.getModel().setValue("datatemps", null, index);
        this.getModel().setValue("calculateconf", null, index);
        this.getModel().setValue("format", 2, index);
        this.getModel().setValue("formula", null, index);
        this.getModel().endInit();
        this.getView().updateView("datatemps", index);
        this.getView().updateView("calculateconf", index);
        this.getView().updateView("format", index);
        this.getView().updateView("formula", index);

    }

    /**
     * Builds the model in two steps: first from an optional serialized configuration, then by
     * adding rows for the selected cells. Cells already in the pushed configuration are skipped,
     * so the same cell never gets two rows.
     */
    private void buildCellConf() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String tempConfString = (String) showParameter.getCustomParam("phm_fixtpl_cellset");
        if (StringUtils.isNotEmpty(tempConfString)) {
            DataEntityDeserializerOption option = new DataEntityDeserializerOption();
            // Restores each object's entity state together with its values, so the pushed object
            // keeps its existing-or-new status.
            option.setIncludeDataEntityState(true);
            DynamicObject tempCellConf = (DynamicObject) DataEntitySerializer.deSerializerFromString(tempConfString,
                    EntityMetadataCache.getDataEntityType("phm_fixtpl_cellset"), option);
            this.resetTempCellConf(tempCellConf);
            BillModel model = (BillModel) this.getModel();
            // Loads the referenced base data for the deserialized object before push replaces the
            // model's data entity with it.
            model.fillReferenceData(new DynamicObject[] { tempCellConf }, tempCellConf.getDataEntityType());
            model.push(tempCellConf);
        }
        String cells = (String) showParameter.getCustomParam("selectCells");
        String status = (String) showParameter.getCustomParam("status");
        this.getModel().setValue("status", status);
        // The save button stays visible only when status is "A".
        if (!StringUtils.equals("A", status)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "btlsave" });
        }

        // Without a selectCells parameter, the model keeps only what was pushed above.
        if (cells == null) {
            return;
        }
        List<Cell> selectCells = SerializationUtils.fromJsonStringToList(cells, Cell.class);
        // Sorts by row, then by column. For example, cells (2,1), (1,3) and (1,1) become (1,1),
        // (1,3), (2,1), so new rows are added in reading order.
        selectCells = selectCells.stream()
                .sorted(Comparator.comparing(Cell::getRow).thenComparing((Function<Cell, Integer>) Cell::getCol))
                .collect(Collectors.toList());

        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("cellentryentity");
        // Stays null when the entry is empty, and every selected cell then counts as new. The
        // match against existing rows depends on how Cell defines equality.
        Set<Cell> oldCells = null;
        if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
            oldCells = Sets.newHashSetWithExpectedSize(dynamicObjects.size());
            for (DynamicObject dynamicObject : dynamicObjects) {
                oldCells.add(new Cell(dynamicObject.getInt("cellrow"), dynamicObject.getInt("cellcol")));
            }
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter tvs = new TableValueSetter(CELLENTRY);
        for (Cell cell : selectCells) {
            boolean hasSameCell = oldCells == null ? false : oldCells.contains(cell);
            if (!hasSameCell) {
                // xy2Pos takes the column first and then the row.
                String position = SpreadUtils.xy2Pos(cell.getCol(), cell.getRow());
                tvs.addRow(new Object[] { position, cell.getRow(), cell.getCol() });
            }
        }
        model.batchCreateNewEntryRow("cellentryentity", tvs);
        model.endInit();
        this.getView().updateView("cellentryentity");
    }

    /**
     * Gathers the allowed template ids from the billTemps parameter, using the id inside each
     * entry's fbasedataid map. Any cell row linked to a nonzero template id outside that set has
     * its template and calculation fields cleared. For example, with allowed ids {100}, a row
     * linked to 200 is cleared and a row linked to 100 is kept.
     */
    private void resetTempCellConf(DynamicObject tempCellConf) {
        DynamicObjectCollection cellConfs = tempCellConf.getDynamicObjectCollection("cellentryentity");
        if (cellConfs == null) {
            return;
        }
        List<Map<String, Object>> billtemps = (List<Map<String, Object>>) this.getView().getFormShowParameter()
                .getCustomParam("billTemps");
        // If billTemps is missing or empty, the set stays empty, so every row with a nonzero
        // linked template is cleared.
        Set<Long> tplIds = Sets.newHashSetWithExpectedSize(2);
        if (billtemps != null && !billtemps.isEmpty()) {
            billtemps.forEach(temp -> {
                Map<String, Object> baseDataId = (Map<String, Object>) temp.get("fbasedataid");
                Long masterid = (Long) baseDataId.get("id");
                tplIds.add(masterid);

            });
        }

        for (DynamicObject cellConf : cellConfs) {
            DynamicObjectCollection dataTemps = cellConf.getDynamicObjectCollection("datatemps");
            if (dataTemps == null) {
                continue;
            }
            for (DynamicObject dataTemp : dataTemps) {
                long tplId = dataTemp.getLong("fbasedataid_id");
                // An id of 0 is skipped, and so is an allowed id.
                if (tplId == 0 || tplIds.contains(tplId)) {
                    continue;
                }
                cellConf.set("datatemps", null);
                cellConf.set("calculateconf", null);
                cellConf.set("format", null);
                cellConf.set("formula", null);
            }
        }

    }

    /**
     * Limits the datatemps F7 list to the templates listed in billTemps. If none are listed, the
     * user gets a tip and the selection is cancelled.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals("datatemps", propertyName)) {
            List<Map<String, Object>> billtemps = (List<Map<String, Object>>) this.getView().getFormShowParameter()
                    .getCustomParam("billTemps");
            if (billtemps == null || billtemps.isEmpty()) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请设置关联数据模板。",
                                "DataTempCellSetEditPlugin_0", "mmc-phm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            List<Long> billTempIds = Lists.newArrayListWithExpectedSize(billtemps.size());
            billtemps.forEach(temp -> {
                Map<String, Object> baseDataId = (Map<String, Object>) temp.get("fbasedataid");
                Long masterid = (Long) baseDataId.get("id");
                billTempIds.add(masterid);
            });
            // The event's show parameter is cast to ListShowParameter, and the filter added below
            // shows only the allowed ids.
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.setFormId("bos_listf7");
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("id", "in", billTempIds));
            return;
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals("calculateconf", key)) {
            this.openCellCalculateForm();
        }
    }

    /**
     * Works on the first selected grid row, so a row must be selected. It sends the row's
     * position, current config, template ids and format to the modal phm_datatemp_cellset form.
     * The action id calculateconf routes its result back through closedCallBack.
     */
    private void openCellCalculateForm() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("cellentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        int selectRow = selectRows[0];
        DynamicObjectCollection dataTemps = (DynamicObjectCollection) this.getModel().getValue("datatemps", selectRow);
        // Without a data template on the row there is nothing to calculate from, so the user is
        // prompted instead.
        if (dataTemps == null || dataTemps.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据模板。",
                    "DataTempCellSetEditPlugin_1", "mmc-phm-formplugin", new Object[0]));
            return;
        }
        List<Long> dataTempIds = Lists.newArrayListWithExpectedSize(dataTemps.size());
        for (DynamicObject dataTemp : dataTemps) {
            dataTempIds.add(dataTemp.getLong("fbasedataid_id"));
        }
        String cellPosition = (String) this.getModel().getValue("cellposition", selectRow);
        String calculateConf = (String) this.getModel().getValue("calculateconf", selectRow);
        // The cast unboxes the value, so the row's format must hold a value.
        int format = (int) this.getModel().getValue("format", selectRow);

        FormShowParameter listShowParameter = new FormShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("phm_datatemp_cellset");
        listShowParameter.setCustomParam("cellPosition", cellPosition);
        listShowParameter.setCustomParam("calculateConf", calculateConf);
        listShowParameter.setCustomParam("dataTempIds", dataTempIds);
        listShowParameter.setCustomParam("format", format);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "calculateconf"));

        this.getView().showForm(listShowParameter);
        return;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionid = closedCallBackEvent.getActionId();
        if (StringUtils.equals("calculateconf", actionid)) {
            this.afterSetCalculate(closedCallBackEvent);
        }
    }

    /**
     * Writes the modal's calculateconf, format and formula to the first row selected when the
     * modal closes. Null return data leaves the row unchanged.
     */
    private void afterSetCalculate(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("cellentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        int selectRow = selectRows[0];
        this.getModel().setValue("calculateconf", returnData.get("calculateconf"), selectRow);
        this.getModel().setValue("format", returnData.get("format"), selectRow);
        this.getModel().setValue("formula", returnData.get("formula"), selectRow);
    }

    

    @Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		String key = afterDoOperationEventArgs.getOperateKey();
		// Acts only when the dosave operation succeeded.
		if (StringUtils.equals("dosave", key) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			// Flag read by beforeClosed so that closing right after a save does not raise the
			// unsaved-changes prompt.
			this.getPageCache().put("dosave", "dosave");
			// Hands the full current data entity back to the parent view.
			this.getView().returnDataToParent(this.getModel().getDataEntity(true));
			this.getView().close();
		}
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
        String status = (String)this.getModel().getValue("status");
        if (!StringUtils.equals(StatusEnum.SAVE.getValue(), status)) {
            e.setCheckDataChange(false);
        }
        if (StringUtils.equals("dosave", this.getPageCache().get("dosave"))) {
        	e.setCheckDataChange(false);
        	this.getPageCache().remove("dosave");
        }
	}
}
