package kd.mmc.phm.formplugin.basemanager.flow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.mmc.phm.common.enums.DealTypeEnum;

/**
 * Form plugin for the flow definition page: reacts to property changes, row clicks,
 * and dialog callbacks for conditions, formulas, and accountability settings.
 */
public class FlowDefineEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener, TabSelectListener {

    /**
     * Walks the relation map depth first, appending every node reachable from openPageNodeId.
     * Example: {A:[B], B:[C]} from A yields [B, C]. There is no visited set, so a cycle in the
     * relations recurses until the stack overflows, and a node reached by two paths is added
     * twice.
     */
    private void getBeforeOrAfterNode(Map<String, List<String>> Relations, String openPageNodeId, List<String> nodeList) {
        if (Relations.size() != 0) {
            List<String> list = Relations.get(openPageNodeId);
            if (list != null) {
                for (String nodeId : list) {
                    nodeList.add(nodeId);
                    getBeforeOrAfterNode(Relations, nodeId, nodeList);
                }
            }
        }
    }

    /**
     * Opens the control configuration dialog for the first selected resource row. A type and at
     * least one responsible person must be set first, because the dialog receives the type as
     * entityName and the person count as roleSize.
     */
    private void openControlconfForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("phm_controlconf");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        EntryGrid resourecEntry = this.getControl("resourcesubentryentity");
        int[] selectIndexs = resourecEntry.getSelectRows();
        if (selectIndexs != null && selectIndexs.length != 0) {
            int selectIndex = selectIndexs[0];
            String resourceType = (String) this.getModel().getValue("resourcetype", selectIndex);
            if (resourceType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择类型。", "FlowDefineEditPlugin_2", "mmc-phm-formplugin"));
                return;
            }
            DynamicObjectCollection roles = (DynamicObjectCollection) this.getModel().getValue("depersonliable", selectIndex);
            if (roles == null || roles.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择责任人。", "FlowDefineEditPlugin_3", "mmc-phm-formplugin"));
                return;
            }
            String formula = (String) this.getModel().getValue("formula", selectIndex);
            formShowParameter.setCustomParam("formula", formula);
            formShowParameter.setCustomParam("entityName", resourceType);
            formShowParameter.setCustomParam("roleSize", roles.size());
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "formula"));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // The action id picks the handler: "formula" comes from the control configuration dialog,
        // "select" and "afterselect" from the front and after condition pickers, and
        // "accountability" from the scale dialog. Any other id is ignored here.
        if (StringUtils.equals(key, "formula")) {
            this.formulaCloseCallBack(closedCallBackEvent);
        } else if (!StringUtils.equals(key, "select") && !StringUtils.equals(key, "afterselect")) {
            if (StringUtils.equals(key, "accountability")) {
                this.accountabilityCallBack(closedCallBackEvent);
            }
        } else {
            this.conditionCloseCallBack(closedCallBackEvent, key);
        }
    }

    private void accountabilityCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Object> scale = (Map) returnData;
        // The dialog's map must contain these keys with these types; a missing key passes null,
        // and a wrong type throws ClassCastException.
        this.setAccountability((BigDecimal) scale.get("funtion"), (BigDecimal) scale.get("flow"), (BigDecimal) scale.get("user"), (Boolean) scale.get("mon"), (Boolean) scale.get("qua"), (Boolean) scale.get("year"));
    }

    private void conditionCloseCallBack(ClosedCallBackEvent closedCallBackEvent, String key) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Map<String, List<String>>> quoteCache = this.getQuoteCache();
        List<String> list = new ArrayList<>(8);
        List<ValueTextItem> valueTextItems = (List) returnData;
        StringBuilder sb = new StringBuilder();

        for (ValueTextItem valueTextItem : valueTextItems) {
            String value = valueTextItem.getValue();
            sb.append(value).append(",");
            list.add(value);
        }

        String substring = "";
        // Removes the trailing comma. Example: values "a" and "b" give "a,b,", trimmed to "a,b".
        // An empty selection leaves the string empty.
        if (sb.length() > 1) {
            substring = sb.substring(0, sb.length() - 1);
        }

        EntryGrid entryGrid = this.getControl("resourcesubentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length != 0) {
            int selectRow = selectRows[0];
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("resourcesubentryentity", selectRow);
            String deliverablesNumber = entryRowEntity.getString("deliverablesnumber");
            if (StringUtils.equals(key, "select")) {
                // The raw value list is kept Base64-serialized in the hidden tag field, while the
                // comma-joined text is only for display.
                entryRowEntity.set("frontcondition_tag", SerializationUtils.serializeToBase64(list));
                entryRowEntity.set("showfrontcondition", substring);
                this.getView().updateView("showfrontcondition", selectRows[0]);
            } else {
                entryRowEntity.set("aftercondition_tag", SerializationUtils.serializeToBase64(list));
                entryRowEntity.set("showaftercondition", substring);
                this.getView().updateView("showaftercondition", selectRows[0]);
            }

            // The page cache is read at the start of this method and written back whole here, so
            // the cache holds the union of every selection made since the page opened, keyed by
            // action id then deliverable number.
            this.putValueToQuoteCacheMap(key, list, deliverablesNumber, quoteCache);
            this.putQuoteListToCache(quoteCache);
        }
    }

    private void putValueToQuoteCacheMap(String key, List<String> list, String deliverablesNumber, Map<String, Map<String, List<String>>> quoteCache) {
        Map<String, List<String>> numberAndQuote = quoteCache.get(key);
        if (numberAndQuote == null) {
            numberAndQuote = new HashMap<>(8);
        }

        List<String> quote = numberAndQuote.get(deliverablesNumber);
        if (quote == null) {
            quote = new ArrayList<>(8);
        }

        // Values are appended, not replaced, so choosing the same condition twice for one
        // deliverable stores it twice in the cached list.
        quote.addAll(list);
        numberAndQuote.put(deliverablesNumber, quote);
        quoteCache.put(key, numberAndQuote);
    }

    private void putQuoteListToCache(Map<String, Map<String, List<String>>> quoteCache) {
        this.getView().getPageCache().put("quoteCondition", SerializationUtils.serializeToBase64(quoteCache));
    }

    /**
     * Returns an empty map when nothing has been cached yet, so callers can always put into the
     * result without a null check.
     */
    private Map<String, Map<String, List<String>>> getQuoteCache() {
        Map<String, Map<String, List<String>>> quoteConditions = new HashMap<>(8);
        String quoteCondition = this.getPageCache().get("quoteCondition");
        if (quoteCondition != null) {
            quoteConditions = (Map) SerializationUtils.deSerializeFromBase64(quoteCondition);
        }

        return quoteConditions;
    }

    private void formulaCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, String> returnData = (Map) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        EntryGrid resourecEntry = this.getControl("resourcesubentryentity");
        int[] selectIndexs = resourecEntry.getSelectRows();
        if (selectIndexs != null && selectIndexs.length != 0) {
            int selectIndex = selectIndexs[0];
            this.getModel().setValue("controlconf", returnData.get("controlconf"), selectIndex);
            this.getModel().setValue("formula", returnData.get("formula"), selectIndex);
            this.getModel().setValue("control", Boolean.TRUE, selectIndex);
        }
    }

    /**
     * A click on the execution entry only toggles its delete button. A click on another entry
     * copies the clicked node's values into the header fields. Row -1, meaning no row, clears the
     * node selection.
     */
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        if ("excutesubentryentity".equals(entryKey)) {
            this.setExflowdeleteButtonVisable(row);
        } else if (row != -1) {
            String nodename = (String) this.getModel().getValue("nodename", row);
            Object nodecycle = this.getModel().getValue("nodecycle", row);
            Object nodecomplete = this.getModel().getValue("nodecomplete", row);
            Object nodedataisolation = this.getModel().getValue("nodedataisolation", row);
            Object begindate = this.getModel().getValue("begindate", row);
            Object enddate = this.getModel().getValue("enddate", row);
            Object personliables = this.getModel().getValue("personliable", row);
            Object liableorgs = this.getModel().getValue("liableorg", row);
            // The header values are set inside beginInit/endInit so their own change handlers do
            // not write the same values straight back into the node row.
            this.getModel().beginInit();
            this.getModel().setValue("begindates", begindate);
            this.getModel().setValue("enddates", enddate);
            this.getModel().setValue("personliables", personliables);
            this.getModel().setValue("liableorgs", liableorgs);
            this.getModel().setValue("flownodecycle", nodecycle);
            this.getModel().setValue("flownodename", nodename);
            this.getModel().setValue("complete", nodecomplete);
            this.getModel().setValue("dataisolation", nodedataisolation);
            this.getModel().endInit();
            this.getView().updateView("flownodecycle");
            this.getView().updateView("flownodename");
            this.getView().updateView("complete");
            this.getView().updateView("begindates");
            this.getView().updateView("enddates");
            this.getView().updateView("personliables");
            this.getView().updateView("liableorgs");
            this.getView().updateView("dataisolation");
        } else {
            this.clearSelectFlowNode();
        }

    }

    private void setExflowdeleteButtonVisable(int row) {
        if (row == -1) {
            return;
        }
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("excutesubentryentity", row);
        DynamicObject dynamicObject = entryRowEntity.getDynamicObject("exflownumber");
        List<String> initFlowModel = this.addFlowModel();
        // Execution rows whose bill is in the initial flow model list cannot be deleted.
        if (dynamicObject != null && initFlowModel.contains(dynamicObject.getString("entrabill"))) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"exflowdelete"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"exflowdelete"});
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String key = property.getName();
        if (StringUtils.equals("flownodecycle", key)) {
            this.flowNodeCycleChange(e);
        } else if (StringUtils.equals("control", key)) {
            this.controlChange(e);
        } else if (StringUtils.equals("controlconf", key)) {
            // An empty or null configuration is rejected by writing the old value back inside
            // beginInit/endInit, so the restore does not fire this handler again; the grid cell is
            // then refreshed by hand.
            this.controlConfChange(e);
        } else if (StringUtils.equals("flownodename", key)) {
            this.updateNodeName(e);
        } else if (StringUtils.equals("resource", key)) {
            this.resourceChange(e);
        } else if (StringUtils.equals("complete", key)) {
            this.nodeCompleteChange(e);
        } else if (StringUtils.equals("dealtype", key)) {
            this.dealTypeChange(e);
        } else if (StringUtils.equals("dataisolation", key)) {
            this.nodeDataisolationChange(e);
        } else if (StringUtils.equals("milepost", key)) {
            this.milepostChange(e);
        } else if (StringUtils.equals("personliables", key)) {
            this.nodeFiledChange(e, "personliable", "personliables");
        } else if (StringUtils.equals("liableorgs", key)) {
            this.nodeFiledChange(e, "liableorg", "liableorgs");
        } else if (!StringUtils.equals("showfrontcondition", key) && !StringUtils.equals("showaftercondition", key)) {
            if (!StringUtils.equals("warningcycle", key) && !StringUtils.equals("seriousoverduecycle", key)) {
                if (!StringUtils.equals("laneorgs", key) && !StringUtils.equals("laneprojects", key) && !StringUtils.equals("laneusers", key) && !StringUtils.equals("laneroles", key) && !StringUtils.equals("laneremakes", key) && !StringUtils.equals("lanenames", key) && !StringUtils.equals("laneorglevels", key)) {
                    if (StringUtils.equals("role", key)) {
                        this.roleFiledChange(e);
                    } else if (StringUtils.equals("depersonliable", key)) {
                        this.personliableFiledChange(e);
                    } else if (StringUtils.equals("accountability", key)) {
                        this.changeAccounttabilty(e);
                    } else if (StringUtils.equals("accountabilityscalshow", key)) {
                        this.setOldValue(e);
                    }
                } else {
                    this.setLaneEntryentityValue(e, key);
                }
            } else {
                this.judgeDate(e, key);
            }
        } else {
            this.conditionChange(key);
        }

    }

    private void setOldValue(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        // A cleared display value is put back to the previous one, so this field cannot be emptied
        // by hand.
        if (newValue == null || newValue.toString().isEmpty()) {
            this.getModel().beginInit();
            this.getModel().setValue("accountabilityscalshow", oldValue);
            this.getModel().endInit();
        }

    }

    /**
     * Preset splits for the three accountability modes, with the user share fixed at 20 and all
     * period flags off. Example: mode "2" gives 50 and 50. Other values leave the current settings
     * as they are.
     */
    private void changeAccounttabilty(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        if (newValue != null) {
            String value = newValue.toString();
            if ("0".equals(value)) {
                this.setAccountability(new BigDecimal(100), BigDecimal.ZERO, new BigDecimal(20), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
            } else if ("1".equals(value)) {
                this.setAccountability(BigDecimal.ZERO, new BigDecimal(100), new BigDecimal(20), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
            } else if ("2".equals(value)) {
                this.setAccountability(new BigDecimal(50), new BigDecimal(50), new BigDecimal(20), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
            }
        }

    }

    private void dealTypeChange(PropertyChangedArgs e) {
        Object newData = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // WAIT is only allowed while at least one row of the resource entry uses MANUAL. The row
        // being edited already holds WAIT when this is counted, so it never counts itself.
        if (DealTypeEnum.WAIT.getName().equals(newData)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("resourcesubentryentity");
            long count = entryEntity.stream().filter((x) -> {
                return DealTypeEnum.MANUAL.getName().equals(x.getString("dealtype"));
            }).count();
            if (count == 0L) {
                // The "wait" page-cache flag makes this handler alternate: the first rejection
                // sets the flag and shows the tip, and the setValue that restores the old value
                // re-enters this method, where the flag is cleared and no tip is shown.
                if (this.getPageCache().get("wait") == null) {
                    this.getPageCache().put("wait", "wait");
                    // Restoring through setValue without beginInit fires propertyChanged again;
                    // the page-cache flag above keeps that re-entry from showing the tip a second
                    // time.
                    this.getModel().setValue("dealtype", oldValue, rowIndex);
                    this.getView().updateView("resourcesubentryentity", rowIndex, 3);
                    this.getView().showTipNotification(ResManager.loadKDString("有为手工的处理方式时才可选择等待。", "FlowDefineEditPlugin_4", "mmc-phm-formplugin"));
                } else {
                    this.getPageCache().put("wait", null);
                    this.getModel().setValue("dealtype", oldValue, rowIndex);
                    this.getView().updateView("resourcesubentryentity", rowIndex, 3);
                }

            }
        }
    }

    private void nodeDataisolationChange(PropertyChangedArgs e) {
        Object newData = e.getChangeSet()[0].getNewValue();
        EntryGrid entryGrid = this.getControl("flownodeentryentity");
        int[] selectIndexs = entryGrid.getSelectRows();
        if (selectIndexs != null && selectIndexs.length != 0) {
            int select = selectIndexs[0];
            this.getModel().beginInit();
            this.getModel().setValue("nodedataisolation", newData, select);
            this.getModel().endInit();
            this.getView().updateView("nodedataisolation", select);
        }
    }

    private void nodeCompleteChange(PropertyChangedArgs e) {
        Object newData = e.getChangeSet()[0].getNewValue();
        EntryGrid entryGrid = this.getControl("flownodeentryentity");
        int[] selectIndexs = entryGrid.getSelectRows();
        if (selectIndexs != null && selectIndexs.length != 0) {
            int select = selectIndexs[0];
            this.getModel().beginInit();
            this.getModel().setValue("nodecomplete", newData, select);
            this.getModel().endInit();
            this.getView().updateView("nodecomplete", select);
        }
    }

    /**
     * A new resource makes the chosen role no longer valid, so the role is cleared without firing
     * its own change handler.
     */
    private void resourceChange(PropertyChangedArgs e) {
        EntryGrid entryGrid = this.getControl("resourcesubentryentity");
        int[] selectIndexs = entryGrid.getSelectRows();
        if (selectIndexs != null && selectIndexs.length != 0) {
            int selectIndex = selectIndexs[0];
            IDataModel model = this.getModel();
            model.beginInit();
            model.setValue("role", null, selectIndex);
            model.endInit();
            this.getView().updateView("role", selectIndex);
        }
    }

    /**
     * Keeps the node entry row and the "process" diagram control in step with the edited name.
     * With no node row selected, the header name is cleared, since there is no node to rename.
     */
    protected void updateNodeName(PropertyChangedArgs e) {
        String newData = (String) e.getChangeSet()[0].getNewValue();
        EntryGrid entryGrid = this.getControl("flownodeentryentity");
        int[] selectIndexs = entryGrid.getSelectRows();
        if (selectIndexs != null && selectIndexs.length != 0) {
            int selectIndex = selectIndexs[0];
            this.getModel().beginInit();
            this.getModel().setValue("nodename", newData, selectIndex);
            this.getModel().endInit();
            this.getView().updateView("nodename", selectIndex);
            CustomControl control = (CustomControl) this.getView().getControl("process");
            String upSelectid = (String) this.getModel().getValue("nodeid");
            Map<String, Object> paramsMap = new HashMap<>(2);
            paramsMap.put("action", "updateOneNode");
            Map<String, Object> data = new HashMap<>(2);
            data.put("id", upSelectid);
            data.put("name", newData);
            paramsMap.put("data", data);
            control.setData(paramsMap);
        } else {
            this.getModel().beginInit();
            this.getModel().setValue("flownodename", null);
            this.getModel().endInit();
            this.getView().updateView("flownodename");
        }
    }

    private void controlConfChange(PropertyChangedArgs e) {
        String newData = (String) e.getChangeSet()[0].getNewValue();
        String oldValue = (String) e.getChangeSet()[0].getOldValue();
        EntryGrid entryGrid = this.getControl("resourcesubentryentity");
        int[] selectIndexs = entryGrid.getSelectRows();
        if (selectIndexs != null && selectIndexs.length != 0) {
            int selectIndex = selectIndexs[0];
            if (StringUtils.isEmpty(newData)) {
                this.getModel().beginInit();
                this.getModel().setValue("controlconf", oldValue, selectIndex);
                this.getModel().endInit();
                this.getView().updateView("controlconf", selectIndex);
            }
        }
    }

    private void controlChange(PropertyChangedArgs e) {
        Boolean newData = (Boolean) e.getChangeSet()[0].getNewValue();
        EntryGrid entryGrid = this.getControl("resourcesubentryentity");
        int[] selectIndexs = entryGrid.getSelectRows();
        if (selectIndexs != null && selectIndexs.length != 0) {
            int selectIndex = selectIndexs[0];
            // Throws NullPointerException if the new value is null, since the Boolean is unboxed.
            // Turning control off clears both the configuration and the formula so no stale rule
            // stays on the row.
            if (!newData) {
                this.getModel().beginInit();
                this.getModel().setValue("controlconf", null, selectIndex);
                this.getModel().setValue("formula", null, selectIndex);
                this.getModel().endInit();
                this.getView().updateView("controlconf", selectIndex);
                this.getView().updateView("formula", selectIndex);
            }
        }
    }

    private void flowNodeCycleChange(PropertyChangedArgs e) {
        Object newData = e.getChangeSet()[0].getNewValue();
        Object oldData = e.getChangeSet()[0].getOldValue();
        EntryGrid entryGrid = this.getControl("flownodeentryentity");
        int[] selectIndexs = entryGrid.getSelectRows();
        if (selectIndexs != null && selectIndexs.length != 0) {
            int select = selectIndexs[0];
            // Saves the row, old value and new value as "row,old,new" before validation. Example:
            // "2,5,7".
            this.getPageCache().put("nodecycle", select + "," + oldData + "," + newData);
            if (!this.checkNodeRule(newData, select)) {
                // A rejected cycle is rolled back to the old value. This throws
                // NullPointerException if the old value was null.
                this.setNodeCycleAndEntryCycleValue(oldData.toString(), select);
            }

        } else {
            this.getModel().beginInit();
            this.getModel().setValue("flownodecycle", null);
            this.getModel().endInit();
            this.getView().updateView("flownodecycle");
        }
    }

}
