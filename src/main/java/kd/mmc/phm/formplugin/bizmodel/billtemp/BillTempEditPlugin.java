/*
 * Edit-form plugin for a bill template whose layout lives in an embedded spreadsheet. Toolbar
 * clicks ask the spread container for the sheet JSON under a name that matches one of the public
 * methods here that take that JSON, such as showCellSetForm, dataAreaSet, showPreviewForm or
 * actionSave. The setting dialogs return phm_billtemp_set and phm_fixtpl_cellset records through
 * closedCallBack, and these stay in the page cache until save. Save and submit take two passes.
 * beforeDoOperation cancels the first pass and requests the sheet JSON. actionSave then validates,
 * writes both configurations in one transaction, sets the spread page-cache flag and re-invokes
 * the stored operation, which now passes through. The page-cache keys operate, spread and
 * submitConfirm carry this state between passes, and afterDoOperation clears them.
 */
package kd.mmc.phm.formplugin.bizmodel.billtemp;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.mmc.phm.common.StatusEnum;
import kd.mmc.phm.common.spread.SpreadPraseUtil;
import kd.mmc.phm.common.spread.SpreadUtils;
import kd.mmc.phm.common.spread.model.Cell;
import kd.mmc.phm.common.spread.model.RealRowAndCol;
import kd.mmc.phm.common.util.DataEntityCacheUtil;
import kd.mmc.phm.formplugin.bizmodel.spread.AbstractTemplatePlugin;

/**
 * Also listens for F7 selection on the billtemps and versionrule pickers, to narrow what those
 * pickers list.
 */
public class BillTempEditPlugin extends AbstractTemplatePlugin implements BeforeF7SelectListener {
    /**
     * Toolbar key and item keys handled in itemClick. HEADSET_CLOSE and FIEDLSET_CLOSE are
     * close-action ids matched in closedCallBack; FIEDLSET_CLOSE is shared by the column setting
     * and main data setting dialogs.
     */
    protected static final String TOOLBARAP = "tbmain";// 工具栏
    protected static final String BTN_FIELDSET = "btn_fieldset";// 表列设置
    protected static final String BTN_PREVIEW = "btn_preview";// 预览
    protected static final String HEADSET_CLOSE = "headset_close";// 表头设置关闭回调
    protected static final String FIEDLSET_CLOSE = "fieldset_close";// 表列设置关闭回调
    protected static final String BTL_HEADSET = "btl_headset";// 表头设置

    /**
     * BTN_AREASET and BTN_CELLSET serve both as toolbar item keys and as close-action ids, so
     * closedCallBack matches the same constants that opened the dialogs.
     */
    private static final String BTN_AREASET = "btn_areaset";// 数据区域设置
    private static final String BTN_CELLSET = "btn_cellset";// 单元格设置
    /**
     * Opens the main data setting through baseDataSet, which works from the model and cache
     * without the sheet JSON.
     */
    private static final String BTN_BASEDATESET = "btn_basedateset";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        if (changeData.getNewValue() == null) {
            return;
        }
        // Enabling versions makes versionrule mandatory. Disabling them also empties versionrule,
        // so an optional field keeps no stale rule.
        if ("isenableversion".equals(name)) {
            boolean isEnableVersion = (boolean) changeData.getNewValue();
            FieldEdit fieldEdit = (FieldEdit) this.getControl("versionrule");
            fieldEdit.setMustInput(isEnableVersion);
            if (!isEnableVersion) {
                this.getModel().setValue("versionrule", null);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Subscribes to tbmain clicks and to F7 selection on both pickers. billtemps is
        // null-checked because the control may be absent from the layout, while versionrule is
        // cast and used directly.
        super.registerListener(e);
        addItemClickListeners(TOOLBARAP);
        BasedataEdit businessentity = (BasedataEdit) this.getView().getControl("billtemps");
        if (businessentity != null) {
            businessentity.addBeforeF7SelectListener(this);
        }

        BasedataEdit versionRule = (BasedataEdit) this.getControl("versionrule");
        versionRule.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String billtemptype = (String) parameter.getCustomParam("billtemptype");
        if (StringUtils.isNotEmpty(billtemptype)) {
            this.getModel().setValue("group", Long.valueOf(billtemptype));
        }
        String tempclassify = (String) parameter.getCustomParam("tempclassify");
        if (StringUtils.isNotEmpty(tempclassify)) {
            this.getModel().setValue("tempclassify", Long.valueOf(tempclassify));
        }
    }

    /**
     * 页面控件初始化
     */
    private void initSpread() {
        // 锁定工具栏
        getSpreadContainer().lockToolbarItems(true, getLockToolBarItems());
        // 显示表格信息
        String spreadJson = (String) this.getModel().getValue("spreadjson_tag");
        // The container and this plugin are both rebuilt from the stored JSON. A new template with
        // no stored JSON keeps the sheet as the container first shows it.
        if (StringUtils.isNotEmpty(spreadJson)) {
            getSpreadContainer().rebuildSpread(spreadJson);
            rebuildSpread(spreadJson);
        }
    }

    /**
     * Protected hook listing spread toolbar items to lock; initSpread passes the list to
     * lockToolbarItems, and subclasses may override it.
     */
    protected List<String> getLockToolBarItems() {
        List<String> items = Lists.newArrayListWithExpectedSize(2);
        items.add("FrozenSheets");
        return items;
    }

    /**
     * 表头设置
     */
    public void tableHeadSet() {
        // The name passed matches showBillTempHeadSetForm, the method here that takes the sheet
        // JSON and opens the head setting dialog.
        this.getSpreadContainer().getSpreadJson("showBillTempHeadSetForm");
    }

    /**
     * 表列设置
     */
    public void tableCloumnsSet() {
        // The name passed matches showBillTempFieldSetForm, which opens the column setting dialog
        // with the current selection.
        this.getSpreadContainer().getSpreadJson("showBillTempFieldSetForm");
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Rebuilds the sheet before each bind, so the displayed layout follows the stored
        // spreadjson_tag.
        initSpread();
    }

    /**
     * 取配置设置id
     *
     * @return
     */
    public Long getBillTempConfId() {
        // Id of the linked phm_billtemp_set record. Every page-cache lookup of that configuration
        // through DataEntityCacheUtil uses it as key, and it can be null or 0 before the first
        // save.
        return (Long) this.getModel().getValue("tempconf_id");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Each sheet-dependent action hands the container a name matching a method here that takes
        // the sheet JSON. Main data setting is the only branch that opens its dialog directly.
        switch (itemKey) {
            case BTL_HEADSET:
                tableHeadSet();
                break;
            case BTN_FIELDSET:
                tableCloumnsSet();
                break;
            case BTN_PREVIEW:
                this.getSpreadContainer().getSpreadJson("showPreviewForm");
                break;
            case BTN_BASEDATESET:
                this.baseDataSet();
                break;
            case BTN_AREASET:
                this.getSpreadContainer().getSpreadJson("dataAreaSet");
                break;
            case BTN_CELLSET:
                this.getSpreadContainer().getSpreadJson("showCellSetForm");
                break;
            default:
                break;
        }
    }

    /**
     * 单元格设置
     */
    public void showCellSetForm(String spreadString) {
        // Area and selection checks apply only when status equals StatusEnum.SAVE. In any other
        // status the dialog opens without selectCells.
        String status = getBillTempStatus();
        BillShowParameter billShowParameter = new BillShowParameter();
        // 保存态需获取勾选单元格,排除在数据区域外的单元格,在配置基本信息之后
        if (StringUtils.equals(StatusEnum.SAVE.getValue(), status)) {
            DynamicObject tempConf = DataEntityCacheUtil.getDataEntry(this.getPageCache(), "phm_billtemp_set", getBillTempConfId());
            String areastart = tempConf == null ? null : tempConf.getString("areastart");
            // A data area must exist first, because every selected cell is tested against it. A
            // missing configuration and an empty areastart give the same prompt.
            if (areastart == null || StringUtils.isEmpty(areastart)) {
                getView().showTipNotification(ResManager.loadKDString("请先设置数据区域。", "BillTempEditPlugin_0", "mmc-phm-formplugin"));
                return;
            }
            String areaend = tempConf.getString("areaend");
            // Converts both area corners into column and row indices. The selection must lie
            // inside the rectangle they bound, including all four edges.
            int startCol = SpreadUtils.pos2X(areastart);
            int startRow = SpreadUtils.pos2Y(areastart);
            int endCol = SpreadUtils.pos2X(areaend);
            int endRow = SpreadUtils.pos2Y(areaend);

            Set<Cell> cells = SpreadPraseUtil.getSelectCells(spreadString);
            if (cells == null) {
                getView().showTipNotification(ResManager.loadKDString("请选取要设置的单元格。", "BillTempEditPlugin_1", "mmc-phm-formplugin"));
                return;
            }
            StringBuilder msg = new StringBuilder();
            for (Cell cell : cells) {
                int cellRow = cell.getRow();
                int cellCol = cell.getCol();
                String po = null;
                // Example: with the area spanning columns 0 to 3 and rows 0 to 9 as pos2X and
                // pos2Y return them, a cell at column 5 row 2 lies outside, so its position is
                // appended followed by a comma.
                if (cellCol > endCol || cellCol < startCol || cellRow > endRow || cellRow < startRow) {
                    po = SpreadUtils.xy2Pos(cellCol, cellRow);
                    msg.append(po).append(',');
                }
            }
            // The trailing comma is dropped and the explanation appended. Two outside cells
            // therefore yield their two positions joined by one comma, followed by the message.
            if (StringUtils.isNotEmpty(msg)) {
                msg.deleteCharAt(msg.length() - 1).append(ResManager.loadKDString("不在数据区域内,请重新选取。", "BillTempEditPlugin_2", "mmc-phm-formplugin"));
            }
            if (StringUtils.isNotEmpty(msg)) {
                getView().showTipNotification(msg.toString());
                return;
            }
            // Only a selection lying wholly inside the area reaches here. It is passed as JSON so
            // the dialog can preselect those cells.
            billShowParameter.setCustomParam("selectCells", SerializationUtils.toJsonString(cells));
        }
        billShowParameter.setCaption(ResManager.loadKDString("单元设置", "BillTempEditPlugin_3", "mmc-phm-formplugin"));
        // The dialog also receives the template list, the status and the cached cell configuration
        // as a string. Edits there therefore start from unsaved changes held in this page.
        billShowParameter.setCustomParam("billTemps", this.getModel().getValue("billtemps"));
        billShowParameter.setCustomParam("status", this.getBillTempStatus());
        // 单元格设置相关
        Long cellconfid = (Long) this.getModel().getValue("cellconf_id");
        billShowParameter.setCustomParam("phm_fixtpl_cellset", DataEntityCacheUtil.getDataEntryString(this.getPageCache(), "phm_fixtpl_cellset", cellconfid));

        billShowParameter.setFormId("phm_fixtpl_cellset");
        StyleCss css = new StyleCss();
        css.setWidth("880px");
        css.setHeight("420px");
        billShowParameter.getOpenStyle().setInlineStyleCss(css);
        // closedCallBack routes the close action BTN_CELLSET to afterCloseCellSet, which caches
        // the returned configuration.
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_cellset"));
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(billShowParameter);
    }

    /**
     * 数据区域设置
     */
    public void dataAreaSet(String spreadString) {
        // Opens phm_dataarea modally with a page id built from this page's id plus the form id, so
        // each open uses the same child page id.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("phm_dataarea");
        showParameter.setPageId(this.getView().getPageId() + "phm_dataarea");
        String status = getBillTempStatus();
        if (StringUtils.equals(StatusEnum.SAVE.getValue(), status)) {
            // With more than one cell selected, sorting by row and then column gives the first and
            // last cell in that order. For cells (2,1), (2,3) and (5,1), selectArea becomes (2,1)
            // and (5,1). A single cell sends no selectArea.
            Set<Cell> cells = SpreadPraseUtil.getSelectCells(spreadString);
            if (cells != null && cells.size() > 1) {
                List<Cell> area = cells.stream().sorted(Comparator.comparing(Cell::getRow).thenComparing(Cell::getCol)).collect(Collectors.toList());
                showParameter.setCustomParam("selectArea", SerializationUtils.toJsonString(Lists.newArrayList(area.get(0), area.get(area.size() - 1))));
            }
        }
        // The current area from the cached configuration is sent for the dialog to show. With no
        // cached configuration, neither value is set.
        DynamicObject tempConf = DataEntityCacheUtil.getDataEntry(this.getPageCache(), "phm_billtemp_set", getBillTempConfId());
        if (tempConf != null) {
            showParameter.setCustomParam("areastart", tempConf.getString("areastart"));
            showParameter.setCustomParam("areaend", tempConf.getString("areaend"));
        }
        // getBillTemp returns the model's data entity, so number and status are the values
        // currently in the form, saved or not.
        DynamicObject dataTemp = getBillTemp();
        if (dataTemp != null) {
            showParameter.setCustomParam("dataTempNumber", dataTemp.getString("number"));
            showParameter.setCustomParam("status", dataTemp.getString("status"));
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, BTN_AREASET));
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the main data setting dialog only after two checks. Every column bound to a data table
     * must point at a table still linked to this template, and at least one column must have
     * fieldlogic 1 or 4.
     */
    private void baseDataSet() {
        // 关联的数据表
        DynamicObject billTemp = getBillTemp();
        DynamicObjectCollection dataTables = billTemp.getDynamicObjectCollection("datatables");
        if (dataTables == null || dataTables.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先设置关联数据表。", "BillTempEditPlugin_4", "mmc-phm-formplugin"));
            return;
        }
        // Collects fbasedataid_id from each linked table. This set is the reference for the column
        // check below.
        Set<Long> tableIds = Sets.newHashSetWithExpectedSize(2);
        if (dataTables != null && !dataTables.isEmpty()) {
            for (DynamicObject item : dataTables) {
                long id = item.getLong("fbasedataid_id");
                tableIds.add(id);
            }
        }
        DynamicObject billTempConf = DataEntityCacheUtil.getDataEntry(this.getPageCache(), "phm_billtemp_set", getBillTempConfId());
        // 校验表列
        DynamicObjectCollection fields = billTempConf == null ? null : billTempConf.getDynamicObjectCollection("fieldentryentity");
        Long id = null;
        if (fields != null) {
            for (DynamicObject field : fields) {
                long tableId = field.getLong("datatable_id");
                // A table id of 0 means the column has no table, and the column is skipped. A
                // nonzero id missing from the linked tables stops here with a prompt to redo the
                // column setting.
                if (tableId != 0 && !tableIds.contains(tableId)) {
                    getView().showTipNotification(ResManager.loadKDString("请重新更改表列设置再进行主数据设置。", "BillTempEditPlugin_5", "mmc-phm-formplugin"));
                    return;
                }
                // 主数据功能仅针对生成规则为索引或手工填写的字段处理
            }
            // Takes the id of the first column whose fieldlogic is 1 or 4. The id is only tested
            // for null afterwards, so it acts as a presence flag.
            for (DynamicObject dynamicObject : fields) {
                String fieldlogic = dynamicObject.getString("fieldlogic");
                // 一个配置项仅对一个字段生效
                if (id != null)
                    break;
                // 逻辑关系为索引|手工填写才可设置
                if (id == null && (StringUtils.equals("1", fieldlogic) || StringUtils.equals("4", fieldlogic))) {
                    id = dynamicObject.getLong("id");
                }
            }
        }
        if (id == null) {
            getView().showTipNotification(ResManager.loadKDString("请先设置填写逻辑为索引项或手工填写的表列。", "BillTempEditPlugin_6", "mmc-phm-formplugin"));
            return;
        }
        // The dialog uses FIEDLSET_CLOSE, so afterCloseColumnSet caches its result like a column
        // setting result. Its size replaces the 880 by 420 pixels set in
        // createTempConfShowParameter.
        BillShowParameter billShowParameter = createTempConfShowParameter(null, "basedataset", FIEDLSET_CLOSE);
        StyleCss css = new StyleCss();
        css.setWidth("400px");
        css.setHeight("350px");
        billShowParameter.getOpenStyle().setInlineStyleCss(css);
        billShowParameter.setCaption(ResManager.loadKDString("主数据设置", "BillTempEditPlugin_7", "mmc-phm-formplugin"));
        this.getView().showForm(billShowParameter);
    }

    private DynamicObject getBillTemp() {
        return getModel().getDataEntity();
    }

    /**
     * 单据预览
     *
     * @param spreadJson
     */
    public void showPreviewForm(String spreadJson) {
        // Writes the current sheet into the model first and then serializes the whole phm_billtemp
        // entity, so the preview shows unsaved edits.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId("phm_datatpl_preview");
        formShowParameter.setPageId(getView().getPageId() + "phm_datatpl_preview");
        Long id = (Long) this.getModel().getValue("id");
        // Only a saved template, one with a nonzero id, passes its id as resource.
        if (id != null && id != 0) {
            formShowParameter.setCustomParam("resource", id);
        }
        // 表列设置单元格的最大行列值
        Tuple<Integer, Integer> realRowCol = null;
        String tempclassify = (String) this.getModel().getValue("tempclassify");// 单据模板分类
        // For tempclassify 3, the sheet bound is the data area's end cell. For other classes it is
        // the largest row and column used by the head and column settings. With no areaend cached,
        // the bound stays null.
        if (StringUtils.equals("3", tempclassify)) {
            DynamicObject tempConf = DataEntityCacheUtil.getDataEntry(this.getPageCache(), "phm_billtemp_set", getBillTempConfId());
            String endPo = tempConf == null ? null : tempConf.getString("areaend");
            if (StringUtils.isNotEmpty(endPo)) {
                int row = SpreadUtils.pos2Y(endPo);
                int col = SpreadUtils.pos2X(endPo);
                realRowCol = new Tuple<>(row, col);
            }
        } else {
            realRowCol = this.getTempConfMaxRowCol();
        }
        // The sheet JSON is converted, parsed into a map and passed to resetSpreadJson with the
        // bound before being stored in spreadjson_tag.
        String convertSpreadJson = SpreadUtils.convertSpreadJson(spreadJson);
        Map<String, Object> spreadMap = SerializationUtils.fromJsonString(convertSpreadJson, HashMap.class);
        this.getModel().setValue("spreadjson_tag", resetSpreadJson(spreadMap, realRowCol));
        // realcol and realrow are stored beside the sheet, so the serialized entity passed to the
        // preview carries them.
        RealRowAndCol realRowAndCol = getRealRowAndCol();
        this.getModel().setValue("realcol", realRowAndCol.getRealCol());
        this.getModel().setValue("realrow", realRowAndCol.getRealRow());
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        String dataTemp = DynamicObjectSerializeUtil.serialize(new DynamicObject[]{dynamicObject}, EntityMetadataCache.getDataEntityType("phm_billtemp"));
        formShowParameter.setCustomParam("dataTemp", dataTemp);
        String number = (String) this.getModel().getValue("number");
        // The caption is the number, a hyphen and the preview label, or just the label when number
        // is empty.
        formShowParameter.setCaption((StringUtils.isEmpty(number) ? "" : number + "-") + ResManager.loadKDString("预览", "BillTempEditPlugin_8", "mmc-phm-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }

    // 设置页面回调
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        // Dispatches on the close-action id given when each dialog was opened. Ids not listed here
        // are ignored.
        final String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(HEADSET_CLOSE, actionId)) {
            afterCloseHeadSet(closedCallBackEvent);
        } else if (StringUtils.equals(FIEDLSET_CLOSE, actionId)) {
            afterCloseColumnSet(closedCallBackEvent);
        } else if (StringUtils.equals(BTN_CELLSET, actionId)) {
            this.afterCloseCellSet(closedCallBackEvent);
        } else if (StringUtils.equals(BTN_AREASET, actionId)) {
            this.afterCloseAreaSet(closedCallBackEvent);
        }
    }

    private void afterCloseAreaSet(ClosedCallBackEvent closedCallBackEvent) {
        // A null return leaves the cache and the area field unchanged.
        Map<String, String> area = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (area == null) {
            return;
        }
        DynamicObject tempConf = DataEntityCacheUtil.getDataEntry(this.getPageCache(), "phm_billtemp_set", getBillTempConfId());
        // With no configuration cached yet, a new phm_billtemp_set is created to carry the area.
        // saveOrUpdateTempConf later inserts it, because it treats an id of 0 as new.
        if (tempConf == null) {
            tempConf = new DynamicObject(EntityMetadataCache.getDataEntityType("phm_billtemp_set"));
        }
        String areastart = area.get("areastart");
        String areaend = area.get("areaend");
        tempConf.set("areastart", areastart);
        tempConf.set("areaend", areaend);
        // The area field shows the two returned positions joined by a colon, and the updated
        // configuration replaces the cached one.
        this.getModel().setValue("area", areastart + ":" + areaend);
        DataEntityCacheUtil.storeDataEntry(this.getPageCache(), tempConf);
    }

    private void afterCloseCellSet(ClosedCallBackEvent closedCallBackEvent) {
        // The returned phm_fixtpl_cellset record replaces the cached one. Only actionSave writes
        // it to the database.
        DynamicObject cellConf = (DynamicObject) closedCallBackEvent.getReturnData();
        if (cellConf == null) {
            return;
        }
        DataEntityCacheUtil.storeDataEntry(this.getPageCache(), cellConf);
    }

    /**
     * 表头设置关闭回调
     *
     * @param closedCallBackEvent
     */
    protected void afterCloseHeadSet(ClosedCallBackEvent closedCallBackEvent) {
        // Caches the returned configuration, then pushes each header's name into its sheet cell.
        // With no header rows, nothing is sent to the sheet.
        DynamicObject dynamicObject = (DynamicObject) closedCallBackEvent.getReturnData();
        if (dynamicObject == null) {
            return;
        }
        DataEntityCacheUtil.storeDataEntry(this.getPageCache(), dynamicObject);
        DynamicObjectCollection heads = dynamicObject.getDynamicObjectCollection("headentryentity");
        List<Map<String, Object>> params = getCellParams(heads);
        if (params == null || params.isEmpty())
            return;
        this.getSpreadContainer().updateCellsValue(params);
    }

    private void setDataTempConf(long id) {
        // Links the template to the configuration id obtained from saving.
        this.getModel().setValue("tempconf_id", id);
    }

    /**
     * 表列设置回调
     *
     * @param closedCallBackEvent
     */
    protected void afterCloseColumnSet(ClosedCallBackEvent closedCallBackEvent) {
        // Also receives the main data setting result, because baseDataSet opens its dialog with
        // the same close action.
        DynamicObject dynamicObject = (DynamicObject) closedCallBackEvent.getReturnData();
        if (dynamicObject == null) {
            return;
        }
        DataEntityCacheUtil.storeDataEntry(this.getPageCache(), dynamicObject);
    }

    /**
     * 得到更新单元格的参数信息
     *
     * @param cellInfos
     */
    protected List<Map<String, Object>> getCellParams(DynamicObjectCollection cellInfos) {
        // Returns null, not an empty list, for a missing or empty collection. afterCloseHeadSet
        // checks for both.
        if (cellInfos == null || cellInfos.isEmpty())
            return null;
        List<Map<String, Object>> params = Lists.newArrayListWithExpectedSize(cellInfos.size());
        for (DynamicObject dynamicObject : cellInfos) {
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(4);
            // Each header becomes one cell update at headrow and headcol, with headname as text,
            // spanning one row and one column.
            param.put("r", dynamicObject.getInt("headrow"));
            param.put("c", dynamicObject.getInt("headcol"));
            param.put("v", dynamicObject.getString("headname"));
            param.put("rc", 1);
            param.put("cc", 1);
            param.put("st", Boolean.TRUE);// 划线
            param.put("pos", new int[]{1});// 位置
            params.add(param);
        }
        return params;
    }

    /**
     * showCellSetForm and dataAreaSet compare this value with StatusEnum.SAVE, while
     * createTempConfShowParameter compares it with A.
     */
    public String getBillTempStatus() {
        return (String) this.getModel().getValue("status");
    }

    /**
     * 打开表列设置框<br>
     * 如有选择，则打开时有对应的选择列
     *
     * @param spreadString
     */
    public void showBillTempFieldSetForm(String spreadString) {
        // A KDException from building the parameter, such as the repeated-column error of
        // getSelectCellsValue, is shown as a tip and the dialog does not open.
        try {
            BillShowParameter billShowParameter = createTempConfShowParameter(spreadString, "field", FIEDLSET_CLOSE);
            this.getView().showForm(billShowParameter);
        } catch (KDException e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Builds the modal phm_billtemp_set dialog for one of three types: field, head, or any other
     * value, which gets the main data setting caption.
     */
    public BillShowParameter createTempConfShowParameter(String spreadString, String type, String closeAction) {
        BillShowParameter billShowParameter = new BillShowParameter();
        // 状态
        String status = getBillTempStatus();
        billShowParameter.setCustomParam("status", status);
        // Selected cells are sent only in status A when sheet JSON is present. baseDataSet passes
        // null JSON, so it never sends cells. Only the field type asks getSelectCellsValue for the
        // repeated-column check.
        if (StringUtils.equals("A", status) && StringUtils.isNotEmpty(spreadString)) {
            List<Cell> cells = getSelectCellsValue(spreadString, StringUtils.equals("field", type), type);
            if (cells != null) {
                billShowParameter.setCustomParam("selectCells", SerializationUtils.toJsonString(cells));
            }
        }
        // The head setting gets neither dataTables nor billTemps. The other types get both lists
        // from the model.
        if (!StringUtils.equals("head", type)) {// 无需数据表功能
            billShowParameter.setCustomParam("dataTables", getModel().getValue("datatables"));
            billShowParameter.setCustomParam("billTemps", getModel().getValue("billtemps"));
        }
        billShowParameter.setFormId("phm_billtemp_set");
        billShowParameter.setCloseCallBack(new CloseCallBack(this, closeAction));
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setCustomParam("confType", type);
        // operate is always addnew. The configuration is sent as a cached string, so the dialog
        // edits the page's unsaved state.
        billShowParameter.setCustomParam("operate", "addnew");
        // 模板类别
        billShowParameter.setCustomParam("tempType", getModel().getValue("tempclassify"));
        // sameOrg tells the dialog whether the opener's useorgId equals this template's creating
        // org.
        billShowParameter.setCustomParam("sameOrg", this.isSameOrg());
        billShowParameter.setCustomParam("phm_billtemp_set", DataEntityCacheUtil.getDataEntryString(this.getPageCache(), "phm_billtemp_set", getBillTempConfId()));
        StyleCss css = new StyleCss();
        css.setWidth("880px");
        css.setHeight("420px");
        billShowParameter.getOpenStyle().setInlineStyleCss(css);
        billShowParameter.setCaption(StringUtils.equals("field", type) ? ResManager.loadKDString("表列设置", "BillTempEditPlugin_9", "mmc-phm-formplugin") : StringUtils.equals("head", type) ? ResManager.loadKDString("表头设置", "BillTempEditPlugin_10", "mmc-phm-formplugin") : ResManager.loadKDString("主数据设置", "BillTempEditPlugin_7", "mmc-phm-formplugin"));
        return billShowParameter;
    }

    /**
     * 保存或修改配置时,新增选定单元格
     *
     * @param selectCells
     * @param type
     * @return
     */
    public Set<Cell> addSelectCell(Set<Cell> selectCells, String type) {
        // Returns the input as given, possibly null, when no configuration id exists yet.
        // Otherwise it adds the cells already configured for the type into the same set and
        // returns it, so the caller's set is changed in place.
        Long tempConfId = getBillTempConfId();
        if (tempConfId == null || tempConfId == 0)
            return selectCells;
        if (selectCells == null) {
            selectCells = Sets.newHashSetWithExpectedSize(10);
        }
        DynamicObject tempConf = DataEntityCacheUtil.getDataEntry(this.getPageCache(), "phm_billtemp_set", getBillTempConfId());
        // For head, each header's headcellpo, headrow and headcol form a cell. Any other type uses
        // column entries: it skips those without fieldcellpo and takes the row from the position
        // and the column from cellcol.
        if (StringUtils.equals("head", type)) {
            DynamicObjectCollection heads = tempConf == null ? null : tempConf.getDynamicObjectCollection("headentryentity");
            if (heads == null) {
                return selectCells;
            } else {
                for (DynamicObject head : heads) {
                    selectCells.add(new Cell(head.getString("headcellpo"), head.getInt("headrow"), head.getInt("headcol"), 0));
                }
            }
        } else {
            DynamicObjectCollection fields = tempConf == null ? null : tempConf.getDynamicObjectCollection("fieldentryentity");
            if (fields == null) {
                return selectCells;
            } else {
                for (DynamicObject head : fields) {
                    String po = head.getString("fieldcellpo");
                    if (StringUtils.isEmpty(po)) {
                        continue;
                    }
                    int rowIndex = SpreadUtils.pos2Y(po);
                    selectCells.add(new Cell(po, rowIndex, head.getInt("cellcol"), 0));
                }
            }
        }
        return selectCells;
    }

    /**
     * 保存或更新表配置
     *
     * @param tempConf
     */
    private void saveOrUpdateTempConf(DynamicObject tempConf) {
        // A null configuration is skipped, so saving a template that never got a configuration
        // writes none.
        if (tempConf == null) {
            return;
        }
        long id = tempConf.getLong("id");
        // For a new configuration, number and name both copy the template's number before the
        // first save.
        if (id == 0) {
            String number = (String) getModel().getValue("number");
            tempConf.set("number", number);
            tempConf.set("name", number);
            SaveServiceHelper.save(new DynamicObject[]{tempConf});
        } else {
            // For an existing configuration, head and column entries removed in memory are first
            // deleted from the database by SQL. The record is then updated and saved.
            delteEntryEntity(tempConf, "phm_billtemp_set", "headentryentity");
            delteEntryEntity(tempConf, "phm_billtemp_set", "fieldentryentity");
            SaveServiceHelper.update(tempConf);
            SaveServiceHelper.save(new DynamicObject[]{tempConf});
        }
        // The saved id goes into tempconf_id and the cache is refreshed, so later lookups keyed by
        // getBillTempConfId find this record.
        this.setDataTempConf(tempConf.getLong("id"));
        DataEntityCacheUtil.storeDataEntry(this.getPageCache(), tempConf);
    }

    /**
     * 保存或更新单元格配置
     *
     * @param tempCellConf
     */
    private void saveOrUpdateTempCellConf(DynamicObject tempCellConf) {
        // A null cell configuration is skipped. An id of 0 is inserted as is, without the cleanup
        // steps.
        if (tempCellConf == null) {
            return;
        }
        long id = tempCellConf.getLong("id");
        if (id == 0) {
            SaveServiceHelper.save(new DynamicObject[]{tempCellConf});
        } else {
            // delteEntryEntity returns the ids of removed cell entries. deleteEntryMultiBaseData
            // needs them to drop the datatemps rows those entries owned.
            List<Long> deleteEntryIds = delteEntryEntity(tempCellConf, "phm_fixtpl_cellset", "cellentryentity");
            deleteEntryMultiBaseData(tempCellConf, "cellentryentity", "datatemps", deleteEntryIds);
            SaveServiceHelper.update(tempCellConf);
            SaveServiceHelper.save(new DynamicObject[]{tempCellConf});
        }
        // cellconf_id is set from the saved record, so later cache lookups in actionSave and
        // showCellSetForm use this id.
        this.getModel().setValue("cellconf_id", tempCellConf.getLong("id"));
        DataEntityCacheUtil.storeDataEntry(this.getPageCache(), tempCellConf);
    }

    /**
     * 保存或修改分录时，需同步对应的多选基础资料数据,保存后的dynamicObject无法删除，直接在数据库上进行删除
     *
     * @param tempCellConf
     * @param entryName      分录标识
     * @param multiBaseName  多选基础资料字段
     * @param deleteEntryIds
     */
    private void deleteEntryMultiBaseData(DynamicObject tempCellConf, String entryName, String multiBaseName, List<Long> deleteEntryIds) {
        // Deletes by SQL, in two steps, the multi-select base data rows that no longer exist in
        // memory. First come rows whose pkid is gone from a surviving entry, then all rows of
        // entries that were deleted outright.
        DynamicObjectCollection entryentities = tempCellConf == null ? null : tempCellConf.getDynamicObjectCollection(entryName);
        if (entryentities == null) {
            return;
        }
        Set<Long> entryIds = Sets.newHashSetWithExpectedSize(entryentities.size());
        // The SQL table is the alias of the multi-select property on the entry type.
        String multiBaseTableName = entryentities.getDynamicObjectType().getProperty(multiBaseName).getAlias();
        DynamicObjectType rootEntityType = tempCellConf.getDynamicObjectType();
        rootEntityType.getName();
        // 当前分录对应的多选基础资料
        for (DynamicObject entry : entryentities) {
            DynamicObjectCollection multiBases = entry.getDynamicObjectCollection(multiBaseName);
            if (multiBases == null || multiBases.isEmpty()) {
                continue;
            }
            for (DynamicObject multiBase : multiBases) {
                long multiBaseId = multiBase.getLong("pkid");
                if (multiBaseId == 0)
                    continue;
                entryIds.add(multiBaseId);
            }
        }

        String routeKey = rootEntityType.getDBRouteKey();
        Long rootId = tempCellConf.getLong("id");
        List<Long> deleteMultiBaseIds = Lists.newArrayListWithCapacity(4);
        DBRoute dbRoute = new DBRoute(routeKey);
        // 表中多选基础数据
        DynamicObject oldTempCellConf = BusinessDataServiceHelper.loadSingle(rootId, rootEntityType);
        DynamicObjectCollection oldEntryentities = oldTempCellConf == null ? null : oldTempCellConf.getDynamicObjectCollection(entryName);
        if (oldEntryentities == null || oldEntryentities.isEmpty())
            return;
        StringBuilder deleteSql = new StringBuilder("DELETE FROM ");
        deleteSql.append(multiBaseTableName).append(" WHERE fpkid IN (");
        // Example: stored pkids 11, 12 and 13 with 11 and 13 in memory give one placeholder, and
        // the row with pkid 12 is deleted.
        for (DynamicObject entry : oldEntryentities) {
            DynamicObjectCollection multiBases = entry.getDynamicObjectCollection(multiBaseName);
            if (multiBases == null || multiBases.isEmpty()) {
                continue;
            }
            for (DynamicObject multiBase : multiBases) {
                long multiBaseId = multiBase.getLong("pkid");
                if (!entryIds.contains(multiBaseId)) {
                    deleteSql.append("?,");
                    deleteMultiBaseIds.add(multiBaseId);
                }
            }
        }
        if (deleteMultiBaseIds.size() > 0) {
            // The final comma of the ?, list is replaced by the closing parenthesis, so the
            // placeholder count matches the id array.
            deleteSql.replace(deleteSql.length() - 1, deleteSql.length(), ")");
            DB.execute(dbRoute, deleteSql.toString(), deleteMultiBaseIds.toArray(new Object[deleteMultiBaseIds.size()]));
        }
        // Entries already removed as rows by delteEntryEntity are matched by fentryid. Their
        // multi-select rows go too, even if the stored load no longer lists those entries.
        if (deleteEntryIds != null && !deleteEntryIds.isEmpty()) {
            deleteSql = new StringBuilder("DELETE FROM ");
            deleteSql.append(multiBaseTableName).append(" WHERE fentryid IN (");
            for (int i = 0; i < deleteEntryIds.size(); i++) {
                deleteSql.append("?,");
            }
            deleteSql.replace(deleteSql.length() - 1, deleteSql.length(), ")");
            DB.execute(dbRoute, deleteSql.toString(), deleteEntryIds.toArray(new Object[deleteEntryIds.size()]));
        }

    }

    /**
     * 当前删除不只是删除分录，与其对应的多选基础资料不同实体，应进行与分录一同删除
     *
     * @param tempConf
     * @param entityName
     * @param code
     * @return
     */
    @SuppressWarnings({"resource", "unused"})
    private List<Long> delteEntryEntity(DynamicObject tempConf, String entityName, String code) {
        // Returns null when the entry collection is missing. Otherwise it returns the ids of
        // stored entries that are not in memory, which may be an empty list.
        DynamicObjectCollection entryentities = tempConf == null ? null : tempConf.getDynamicObjectCollection(code);
        if (entryentities == null)
            return null;
        Set<Long> entryIds = Sets.newHashSetWithExpectedSize(entryentities.size());
        // Only nonzero ids are collected, because new entries have no stored row to compare
        // against.
        for (DynamicObject entry : entryentities) {
            long entryId = entry.getLong("id");
            if (entryId != 0) {
                entryIds.add(entryId);
            }
        }
        Long rootId = tempConf.getLong("id");
        QFilter qFilter = new QFilter("id", "=", rootId);
        String entityid = code + ".id";
        // 只删除的分录的id
        List<Long> deleteEntryIds = Lists.newArrayListWithCapacity(4);
        // 已保存的分录id
        DataSet ds = QueryServiceHelper.queryDataSet(BillTempEditPlugin.class.getName(), entityName, entityid, qFilter.toArray(), null);
        try {
            String tableName = entryentities.getDynamicObjectType().getAlias();
            String routeKey = entryentities.getDynamicObjectType().getDBRouteKey();
            DBRoute dbRoute = new DBRoute(routeKey);
            StringBuilder deleteSql = new StringBuilder("DELETE FROM ");
            deleteSql.append(tableName).append(" WHERE FENTRYID IN (");
            // Example: stored ids 101, 102 and 103 with 101 and 103 in memory delete entry 102 and
            // return it.
            for (Row row : ds) {
                Long id = row.getLong(entityid);
                if (!entryIds.contains(id)) {
                    deleteSql.append("?,");
                    deleteEntryIds.add(id);
                }
            }
            if (deleteEntryIds.size() > 0) {
                deleteSql.replace(deleteSql.length() - 1, deleteSql.length(), ")");
                DB.execute(dbRoute, deleteSql.toString(), deleteEntryIds.toArray(new Object[deleteEntryIds.size()]));
            }
        } finally {
            // The DataSet is closed in finally, whether or not the delete runs or throws.
            if (ds != null) {
                ds.close();
            }
        }
        return deleteEntryIds;
    }

    /**
     * 打开表头设置框<br>
     * 如果有选择，需传递选择的列信息
     *
     * @param spreadString
     */
    public void showBillTempHeadSetForm(String spreadString) {
        // The head type skips the repeated-column check in getSelectCellsValue, so header
        // selections may share a column.
        BillShowParameter billShowParameter = createTempConfShowParameter(spreadString, "head", HEADSET_CLOSE);
        this.getView().showForm(billShowParameter);
    }

    /**
     * 得到表格中选择的行列信息以及位置相关的公式
     *
     * @param spreadJson
     * @param isRepeat   校验所选区域是否有重复列
     * @return
     */
    public List<Cell> getSelectCellsValue(String spreadJson, boolean isRepeat, String type) {
        // With no selection, a tip is shown and null is returned, which makes
        // createTempConfShowParameter omit selectCells.
        Map<String, Object> spreadObject = SpreadPraseUtil.getSpreadObject(spreadJson);
        Set<Cell> selectCells = SpreadPraseUtil.getSelectCells(spreadObject);
        if (selectCells == null || selectCells.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要设置的区域。", "BillTempEditPlugin_11", "mmc-phm-formplugin"));
            return null;
        }
        // 与已设置的区域合并
        addSelectCell(selectCells, type);
        if (selectCells.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Without a data table in the sheet, the merged cells are returned unsorted and without
        // values.
        Map<String, Object> dataTable = SpreadPraseUtil.getSpreadDataTableObject(spreadObject);
        if (dataTable == null) {
            return new ArrayList<>(selectCells);
        }
        // Each cell's text is looked up by its row and then its column as string keys. A missing
        // row or cell passes null to getCellFormatValue.
        selectCells.forEach(c -> {
            Map<String, Object> row = (Map<String, Object>) dataTable.get(String.valueOf(c.getRow()));
            Map<String, Object> cellData = row == null ? null : (Map<String, Object>) row.get(String.valueOf(c.getCol()));
            String cellValue = SpreadPraseUtil.getCellFormatValue(cellData);
            c.setValue(cellValue);
        });
        // Cells that have a position are skipped. Among the rest, two cells in the same column
        // raise a KDException; for example, columns 2, 4 and 2 fail at the third cell.
        if (isRepeat) {
            Set<Integer> column = Sets.newHashSetWithExpectedSize(selectCells.size());
            boolean hasSameColumn = false;
            for (Cell cell : selectCells) {
                if (StringUtils.isNotEmpty(cell.getPosition()))
                    continue;
                if (column.contains(cell.getCol())) {
                    hasSameColumn = true;
                    break;
                }
                column.add(cell.getCol());
            }
            if (hasSameColumn)
                throw new KDException(new ErrorCode("BillTempEdit", ResManager.loadKDString("选择的单元格有列重复。", "BillTempEditPlugin_12", "mmc-phm-formplugin")));
        }
        // The result is ordered by row and then by column.
        return selectCells.stream().sorted(Comparator.comparing(Cell::getRow).thenComparing(Cell::getCol)).collect(Collectors.toList());
    }

    /**
     * spread内保存事件<br>
     * 配置校验不通过时弹出错误信息
     *
     * @param spreadJson
     */
    public void actionSave(String spreadJson) {
        // Runs as the sheet-JSON callback of the first save or submit pass. Validation errors are
        // shown in one message and stop the method before any write.
        String convertSpreadJson = SpreadUtils.convertSpreadJson(spreadJson);
        Map<String, Object> spreadMap = SerializationUtils.fromJsonString(convertSpreadJson, HashMap.class);
        String tempclassify = (String) this.getModel().getValue("tempclassify");
        // 表列设置单元格的最大行列值
        Tuple<Integer, Integer> realRowCol = null;
        DynamicObject tempConf = DataEntityCacheUtil.getDataEntry(getPageCache(), "phm_billtemp_set", getBillTempConfId());
        Long cellConfId = (Long) this.getModel().getValue("cellconf_id");
        DynamicObject tempCellConf = DataEntityCacheUtil.getDataEntry(this.getPageCache(), "phm_fixtpl_cellset", cellConfId);
        // 表关联数据表数据
        DynamicObjectCollection dataTables = (DynamicObjectCollection) this.getModel().getValue("datatables");
        DynamicObjectCollection dataTpls = (DynamicObjectCollection) this.getModel().getValue("billtemps");

        StringBuilder tempconfMsg = null;
        StringBuilder cellconfMsg = null;
        // Class 3 templates check the cell settings and bound the sheet by the area end. Other
        // classes check the head and column settings and bound the sheet by their largest row and
        // column.
        if (StringUtils.equals("3", tempclassify)) {
            cellconfMsg = this.checkCellConf(dataTables, dataTpls, tempCellConf);
            String endPo = tempConf == null ? null : tempConf.getString("areaend");
            if (StringUtils.isNotEmpty(endPo)) {
                int row = SpreadUtils.pos2Y(endPo);
                int col = SpreadUtils.pos2X(endPo);
                realRowCol = new Tuple<>(row, col);
            }
        } else {
            /* 校验表列、表头等基础资料的有效性 */
            tempconfMsg = this.checkTempConf(dataTables, dataTpls, tempConf);
            realRowCol = this.getTempConfMaxRowCol();
        }

        StringBuilder error = new StringBuilder();
        if (StringUtils.isNotEmpty(tempconfMsg)) {
            error.append(tempconfMsg);
        }

        if (StringUtils.isNotEmpty(cellconfMsg)) {
            error.append(cellconfMsg);
        }

        // The two messages are concatenated. If either is non-empty, the method returns without
        // saving anything.
        if (StringUtils.isNotEmpty(error)) {
            getView().showMessage(ResManager.loadKDString("配置错误", "BillTempEditPlugin_13", "mmc-phm-formplugin"), error.toString(), MessageTypes.Default);
            return;
        }

        // The trimmed JSON is kept for spreadjson_tag. The data table used for cell names is read
        // from spreadMap at sheets.Sheet1.data.dataTable; a missing sheet or data leaves it null,
        // and resetConfCellName then does nothing.
        convertSpreadJson = resetSpreadJson(spreadMap, realRowCol);
        Map<String, Map<String, Object>> sheets = (Map<String, Map<String, Object>>) spreadMap.get("sheets");
        Map<String, Object> sheet1 = sheets.get("Sheet1");
        Map<String, Object> data = sheet1 == null ? null : (Map<String, Object>) sheet1.get("data");
        Map<String, Object> dataTable = data == null ? null : (Map<String, Object>) data.get("dataTable");
        // 执行数据更新及操作
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 单元格标题设置
                this.resetConfCellName(dataTable, tempConf);
                // Names are refreshed before saving, so the stored headname and fieldcellname
                // match the current sheet text.
                this.saveOrUpdateTempConf(tempConf);
                this.saveOrUpdateTempCellConf(tempCellConf);
                RealRowAndCol realRowAndCol = getRealRowAndCol();
                this.getModel().setValue("spreadjson_tag", convertSpreadJson);
                this.getModel().setValue("realcol", realRowAndCol.getRealCol());
                this.getModel().setValue("realrow", realRowAndCol.getRealRow());
                // Setting spread to yes lets the re-invoked operation pass beforeDoOperation
                // instead of starting another round. afterDoOperation removes it.
                this.getPageCache().put("spread", "yes");
                // Runs the operation key, save or submit, that beforeDoOperation stored, then
                // removes that key and setFlag.
                OperationResult operationResult = this.getView().invokeOperation(this.getView().getPageCache().get("operate"));
                this.getView().getPageCache().remove("operate");
                this.getPageCache().remove("setFlag");
                // On success, the entity is marked as loaded from the database and the bill view
                // status is refreshed.
                if (operationResult.isSuccess()) {
                    getModel().getDataEntity().getDataEntityState().setFromDatabase(true);
                    ((BillView) this.getView()).updateViewStatus();
                }
            } catch (Throwable t) {
                txHandle.markRollback();
                throw t;
            }
        }
    }

    /**
     * 针对单元格设置的基础资料进行校验，不存在的基础资料需予以删除
     *
     * @param dataTables
     */
    private StringBuilder checkCellConf(DynamicObjectCollection dataTables, DynamicObjectCollection dataTpls, DynamicObject tempConf) {
        // Returns an empty builder when there is no cell entry collection. For each cell entry it
        // reports at most one message, for the first data template not in billtemps, giving the
        // entry's seq.
        DynamicObjectCollection cellConfs = tempConf == null ? null : tempConf.getDynamicObjectCollection("cellentryentity");
        StringBuilder errorMsg = new StringBuilder();
        if (cellConfs == null) {
            return errorMsg;
        }
        Set<Long> tplIds = Sets.newHashSetWithExpectedSize(2);
        if (dataTpls != null && !dataTpls.isEmpty()) {
            for (DynamicObject item : dataTpls) {
                long id = item.getLong("fbasedataid_id");
                tplIds.add(id);
            }
        }
        for (DynamicObject cellConf : cellConfs) {
            DynamicObjectCollection dataTemps = cellConf.getDynamicObjectCollection("datatemps");
            if (dataTemps == null)
                continue;
            for (DynamicObject dataTemp : dataTemps) {
                long tplId = dataTemp.getLong("fbasedataid_id");
                if (tplId != 0 && !tplIds.contains(tplId)) {
                    int seq = cellConf.getInt("seq");
                    errorMsg.append(String.format(ResManager.loadKDString("单元设置：第%s行，请重新填写数据模板。\n", "BillTempEditPlugin_14", "mmc-phm-formplugin"), seq));
                    break;
                }
            }
        }
        return errorMsg;
    }

    /**
     * 针对表列存在的基础资料进行校验，不存在的基础资料需予以删除<br>
     * 包括：表、模板
     *
     * @param tempConf
     * @return
     */
    private StringBuilder checkTempConf(DynamicObjectCollection dataTables, DynamicObjectCollection dataTpls, DynamicObject tempConf) {
        // Returns null when no configuration is cached; actionSave treats null like an empty
        // message.
        if (tempConf == null) {
            return null;
        }
        DynamicObjectCollection fields = tempConf.getDynamicObjectCollection("fieldentryentity");
        StringBuilder errorMsg = new StringBuilder();
        Set<Long> tableIds = Sets.newHashSetWithExpectedSize(2);
        if (dataTables != null && !dataTables.isEmpty()) {
            for (DynamicObject item : dataTables) {
                long id = item.getLong("fbasedataid_id");
                tableIds.add(id);
            }
        }
        // A nonzero basetable_id must be one of the linked data tables.
        long basetableId = tempConf.getLong("basetable_id");
        if (basetableId != 0 && !tableIds.contains(basetableId)) {
            errorMsg.append(ResManager.loadKDString("主数据设置：请重新设置主数据表。\n", "BillTempEditPlugin_15", "mmc-phm-formplugin"));
        }
        if (fields == null) {
            return errorMsg;
        }
        Set<Long> tplIds = Sets.newHashSetWithExpectedSize(2);
        if (dataTpls != null && !dataTpls.isEmpty()) {
            for (DynamicObject item : dataTpls) {
                long id = item.getLong("fbasedataid_id");
                tplIds.add(id);
            }
        }
        // Each column is checked for template and table separately, so one row can produce two
        // messages. An id of 0 means unset and passes.
        for (DynamicObject field : fields) {
            long tplId = field.getLong("datatpl_id");
            long tableId = field.getLong("datatable_id");
            if (tplId != 0 && !tplIds.contains(tplId)) {
                int seq = field.getInt("seq");
                errorMsg.append(String.format(ResManager.loadKDString("表列设置：第%s行，请重新填写数据模板。\n", "BillTempEditPlugin_16", "mmc-phm-formplugin"), seq));
            }
            if (tableId != 0 && !tableIds.contains(tableId)) {
                int seq = field.getInt("seq");
                errorMsg.append(String.format(ResManager.loadKDString("表列设置：第%s行，请重新填写数据表。\n", "BillTempEditPlugin_17", "mmc-phm-formplugin"), seq));
            }
        }
        return errorMsg;
    }

    /**
     * Copies current sheet text into headname for headers and into fieldcellname for columns,
     * taking the row and column from the configuration. It does nothing without a configuration or
     * a data table.
     */
    private void resetConfCellName(Map<String, Object> dataTable, DynamicObject tempConf) {
        if (tempConf == null || dataTable == null) {
            return;
        }
        DynamicObjectCollection heads = tempConf.getDynamicObjectCollection("headentryentity");
        if (heads != null && !heads.isEmpty()) {
            for (DynamicObject head : heads) {
                int row = head.getInt("headrow");
                int col = head.getInt("headcol");
                String cellValue = (String) SpreadPraseUtil.getCellValue(dataTable, col, row, 2);
                head.set("headname", cellValue);
            }
        }
        DynamicObjectCollection fields = tempConf.getDynamicObjectCollection("fieldentryentity");
        if (fields != null && !fields.isEmpty()) {
            for (DynamicObject field : fields) {
                String position = field.getString("fieldcellpo");
                int row = SpreadUtils.pos2Y(position);
                int col = field.getInt("cellcol");
                String cellValue = (String) SpreadPraseUtil.getCellValue(dataTable, col, row, 2);
                field.set("fieldcellname", cellValue);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // First save pass: the key is stored, the sheet JSON is requested under actionSave and the
        // operation is cancelled. actionSave later re-invokes it with spread set.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // operate key
        String key = formOperate.getOperateKey();
        // 点击保存时获取表格信息
        if (StringUtils.equals("save", key) && !hasSetSpread()) {
            this.getView().getPageCache().put("operate", key);
            this.getSpreadContainer().getSpreadJson("actionSave");
            args.setCancel(true);
        }
        // 如果是提交,判断是否存在配置项,如无弹出提示框
        if (StringUtils.equals("submit", key) && !hasSetSpread()) {
            // Submit first goes through confirmSubmit. When that shows a confirmation,
            // confirmCallBack restarts the submit; either way, the first pass is cancelled here.
            boolean confirmSubmit = confirmSubmit();
            if (confirmSubmit) {
                this.getView().getPageCache().put("operate", "submit");
                this.getSpreadContainer().getSpreadJson("actionSave");
            }
            args.setCancel(true);
        }
    }

    private boolean confirmSubmit() {
        // Returns true to proceed. Class 3 templates and an already confirmed submit skip the
        // check. With no column entries cached, it shows a confirmation carrying the template
        // number and returns false.
        String tempclassify = (String) this.getModel().getValue("tempclassify");
        if (StringUtils.equals("3", tempclassify))
            return true;
        boolean hasComfirm = StringUtils.equals("yes", this.getPageCache().get("submitConfirm"));
        if (hasComfirm) {
            return true;
        }
        String msg = null;
        // 效验表列是否配置
        DynamicObject tempConf = DataEntityCacheUtil.getDataEntry(this.getPageCache(), "phm_billtemp_set", getBillTempConfId());
        DynamicObjectCollection fields = tempConf == null ? null : tempConf.getDynamicObjectCollection("fieldentryentity");
        if (fields == null || fields.isEmpty()) {
            msg = ResManager.loadKDString("%s:表列未配置。", "BillTempEditPlugin_18", "mmc-phm-formplugin");
        }
        if (StringUtils.isNotEmpty(msg)) {
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("confirm_submit");
            this.getView().showConfirm(ResManager.loadKDString("是否提交?", "BillTempEditPlugin_19", "mmc-phm-formplugin"), String.format(ResManager.loadKDString("%s:表列未配置。", "BillTempEditPlugin_18", "mmc-phm-formplugin"), this.getModel().getValue("number")), MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener);
            return false;
        }
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // On Yes, submitConfirm is set and submit is invoked again; that call passes confirmSubmit
        // and goes on to the actionSave pass. Any other result clears the flag.
        super.confirmCallBack(messageBoxClosedEvent);
        String back = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals("confirm_submit", back)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getPageCache().put("submitConfirm", "yes");
                this.getView().invokeOperation("submit");
            } else {
                this.getPageCache().remove("submitConfirm");
            }
        }
    }

    /**
     * True only between actionSave setting spread and afterDoOperation removing it.
     */
    private boolean hasSetSpread() {
        return StringUtils.equals("yes", this.getPageCache().get("spread"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Clears the per-operation flags after every operation, so the next save or submit starts
        // a new round.
        super.afterDoOperation(e);
        this.getPageCache().remove("spread");
        this.getPageCache().remove("submitConfirm");
        FormOperate operate = (FormOperate) e.getSource();
        operate.getOperateKey();
        // A missing operation result counts as success. After a successful delete, the cached
        // configurations of both types are dropped.
        boolean issuccess = e.getOperationResult() == null || e.getOperationResult().isSuccess();
        if (operate instanceof Delete && issuccess) {
            this.deleteTempConfCache();
        }
    }

    /**
     * 从页面缓存中删除配置数据
     */
    private void deleteTempConfCache() {
        DataEntityCacheUtil.deleteDataEntity(this.getPageCache(), "phm_billtemp_set");
        DataEntityCacheUtil.deleteDataEntity(getPageCache(), "phm_fixtpl_cellset");
    }

    /**
     * For each linked configuration, loads it, saves a clone and points the copied template at the
     * clone's id, so the copy keeps its own configuration records.
     */
    private void copyTempConf(DynamicObject datatemp) {
        DynamicObject tempConf = datatemp.getDynamicObject("tempconf");
        if (tempConf != null) {
            DynamicObject conf = BusinessDataServiceHelper.loadSingle(tempConf.getLong("id"), "phm_billtemp_set");
            if (conf != null) {
                conf = (DynamicObject) OrmUtils.clone(conf, conf.getDataEntityType(), false, true);
                SaveServiceHelper.save(new DynamicObject[]{conf});
                datatemp.set("tempconf_id", conf.getLong("id"));
            }
        }
        DynamicObject cellConf = datatemp.getDynamicObject("cellconf");
        if (cellConf != null) {
            DynamicObject conf = BusinessDataServiceHelper.loadSingle(cellConf.getLong("id"), "phm_fixtpl_cellset");
            if (conf != null) {
                conf = (DynamicObject) OrmUtils.clone(conf, conf.getDataEntityType(), false, true);
                SaveServiceHelper.save(new DynamicObject[]{conf});
                datatemp.set("cellconf_id", conf.getLong("id"));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // billtemps lists only templates with publish 2. versionrule lists only rules whose
        // validated_time is not later than now.
        BasedataEdit resource = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = resource.getKey();
        if (StringUtils.equals("billtemps", key)) {
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("publish", "=", "2"));
            // 单据模板
        } else if ("versionrule".equals(key)) {
            // 版本规则只显示已生效的
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("validated_time", "<=", new Date()));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Clears the business-changed flag of fields this plugin writes itself, so they do not
        // count as user edits when the form closes.
        super.beforeClosed(e);
        // 分类
        DynamicObject dataEntity = this.getModel().getDataEntity();
        int ordinal = dataEntity.getDynamicObjectType().getProperty("tempclassify").getOrdinal();
        dataEntity.getDataEntityState().setBizChanged(ordinal, false);
        // 发布
        int publish = dataEntity.getDynamicObjectType().getProperty("publish").getOrdinal();
        dataEntity.getDataEntityState().setBizChanged(publish, false);
        // 配置项
        int tempconf = dataEntity.getDynamicObjectType().getProperty("tempconf").getOrdinal();
        dataEntity.getDataEntityState().setBizChanged(tempconf, false);
        // 配置项
        int cellconf = dataEntity.getDynamicObjectType().getProperty("cellconf").getOrdinal();
        dataEntity.getDataEntityState().setBizChanged(cellconf, false);
        // 行
        int realrow = dataEntity.getDynamicObjectType().getProperty("realrow").getOrdinal();
        dataEntity.getDataEntityState().setBizChanged(realrow, false);
        // 列
        int realcol = dataEntity.getDynamicObjectType().getProperty("realcol").getOrdinal();
        dataEntity.getDataEntityState().setBizChanged(realcol, false);
        // spread
        int spreadjson_tag = dataEntity.getDynamicObjectType().getProperty("spreadjson_tag").getOrdinal();
        dataEntity.getDataEntityState().setBizChanged(spreadjson_tag, false);
    }

    /**
     * 复制数据后重置发布状态并复制配置
     *
     * @param e
     */
    public void afterCopyData(EventObject e) {
        // Resets publish to 1 on the copy and duplicates its configurations through copyTempConf.
        BaseModel baseModel = (BaseModel) e.getSource();
        DynamicObject datatemp = baseModel.getDataEntity();
        datatemp.set("publish", "1");
        this.copyTempConf(datatemp);
    }

    /**
     * 使用组织与创建组织是否为同一
     *
     * @return
     */
    public Boolean isSameOrg() {
        // useorgId comes as a custom param string and createorg_id is converted with
        // String.valueOf, so the two are compared as text.
        String useorgId = (String) this.getView().getFormShowParameter().getCustomParam("useorgId");
        String createorgId = String.valueOf(this.getModel().getValue("createorg_id"));
        if (StringUtils.equals(useorgId, createorgId)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 获取表头及表列设置中行列信息的最大值
     *
     * @return
     */
    public Tuple<Integer, Integer> getTempConfMaxRowCol() {
        // Starts at 0 and takes the maximum over header headrow and headcol and over column rows
        // from fieldcellpo with cellcol. Example: headers at (2,3) and (1,5) plus a column at row
        // 7, cellcol 4 give (7,5). No configuration gives (0,0).
        int row = 0, col = 0;
        int confRow = 0, confCol = 0;
        DynamicObject tempConf = DataEntityCacheUtil.getDataEntry(this.getPageCache(), "phm_billtemp_set", getBillTempConfId());
        DynamicObjectCollection headConfs = tempConf == null ? null : tempConf.getDynamicObjectCollection("headentryentity");
        DynamicObjectCollection fieldConfs = tempConf == null ? null : tempConf.getDynamicObjectCollection("fieldentryentity");
        if (headConfs != null && !headConfs.isEmpty()) {
            for (DynamicObject headConf : headConfs) {
                confRow = headConf.getInt("headrow");
                confCol = headConf.getInt("headcol");
                row = Math.max(row, confRow);
                col = Math.max(col, confCol);
            }
        }
        if (fieldConfs != null && !fieldConfs.isEmpty()) {
            for (DynamicObject fieldConf : fieldConfs) {
                String position = fieldConf.getString("fieldcellpo");
                confRow = SpreadUtils.pos2Y(position);
                confCol = fieldConf.getInt("cellcol");
                row = Math.max(row, confRow);
                col = Math.max(col, confCol);
            }
        }
        return new Tuple<>(row, col);
    }
}
