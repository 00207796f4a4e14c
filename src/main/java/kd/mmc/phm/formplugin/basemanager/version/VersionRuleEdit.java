/*
 * Edits a version switch rule: a card entry of code segments (fixed text, sequence, random code,
 * system time) plus a repeat schedule of days, weekdays and hours. The periodconsts button gathers
 * the schedule into parameters and opens a modal picker. closedCallBack writes the picker's result
 * into the current row. propertyChanged checks segment types and fixed text, clears stored period
 * labels when the schedule changes, and rebuilds the example preview with resetExample. Row events
 * keep segment names numbered, cap the row count and keep at least one row. beforeClosed and
 * confirmCallBack share a page cache flag so that leaving with unsaved changes asks once.
 */
package kd.mmc.phm.formplugin.basemanager.version;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.newedit.NumberUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.mmc.phm.common.basemanager.ScheduleConsts;
import kd.mmc.phm.common.enums.RepeatMode;
import kd.mmc.phm.common.util.ShowFormUtils;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 版本切换规则编辑界面
 *
 */
public class VersionRuleEdit extends AbstractBillPlugIn {

    /**
     * Separator value meaning no separator; resetExample writes an empty string in its place when
     * building the preview.
     */
    private static final String EMPTY = "EMPTY";

    /**
     * Serves as both the confirm callback id and the page cache key; once it is cached,
     * beforeClosed skips the unsaved-change prompt.
     */
    private static final String KEY_CLOSE = "close";

    /**
     * Form id of the modal picker opened from the periodconsts button.
     */
    private static final String ENTITY_PERIOD_CONSTS = "phm_period_consts";

    /**
     * A new rule starts with one segment row at index 0 and the monthly repeat mode.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        // The row must exist before row index 0 can be named below.
        model.createNewEntryRow("entryentity");
        //默认新增时插入第一分段数据
        model.setValue("codesegment", ResManager.loadKDString("编码一段", "VersionRuleEdit_0", "mmc-phm-formplugin"), 0);
        model.endInit();

        // 默认执行参数为按月
        model.setValue("repeatmode", RepeatMode.MONTH.getValue());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.hideFirstRowSeparator();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Subscribes this plugin to the field's button, so click below receives the press.
        TextEdit textEdit = this.getControl("periodconsts");
        textEdit.addButtonClickListener(this);
    }

    /**
     * Gathers the picker parameters: periods holds 1-based day-of-month numbers, -1 for the last
     * day, or day-of-week values, and byDay tells the picker which kind was sent.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();

        if ("periodconsts".equals(control.getKey())) {
            IDataModel model = this.getModel();

            String repeatMode = (String)model.getValue("repeatmode");
            List<Integer> periods = new ArrayList<>();
            Date startTime = (Date)this.getModel().getValue("validated_time");
            boolean byDay = true;
            if (RepeatMode.MONTH.getValue().equals(repeatMode)) {
                String byDayOrWeek = (String)model.getValue("combdorw");
                if (RepeatMode.DAY.getValue().equals(byDayOrWeek)) {
                    // 按日
                    if ((boolean)model.getValue("cklastday")) {
                        // 最后一日
                        periods.add(-1);
                    } else {
                        for (int i = 0; i < ScheduleConsts.CKDATE.size(); i++) {
                            if ((boolean)model.getValue(ScheduleConsts.CKDATE.get(i))) {
                                // The checkbox at CKDATE index i stands for day i+1; for example,
                                // ticking CKDATE.get(0) adds period 1.
                                periods.add(i + 1);
                            }
                        }
                    }
                } else if (RepeatMode.WEEK.getValue().equals(byDayOrWeek)) {
                    byDay = false;
                    String no = (String)model.getValue("comno");
                    String noWeek = (String)model.getValue("comweek");
                    if (StringUtils.isNotBlank(no) && StringUtils.isNotBlank(noWeek)) {
                        // Only comweek is sent, but comno must also be non-blank before it is
                        // used.
                        periods.add(Integer.parseInt(noWeek));
                    }
                    // Falls back to the weekday of validated_time from Calendar.DAY_OF_WEEK, where
                    // Sunday is 1 and Saturday is 7.
                    if (periods.isEmpty()) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(startTime);
                        periods.add(calendar.get(Calendar.DAY_OF_WEEK));
                    }
                }

            } else if (RepeatMode.WEEK.getValue().equals(repeatMode)) {
                // Weekly mode: each ticked CKWEEK checkbox adds its 1-based position in that list.
                for (int i = 0; i < ScheduleConsts.CKWEEK.size(); i++) {
                    if ((boolean)model.getValue(ScheduleConsts.CKWEEK.get(i))) {
                        periods.add(i + 1);
                    }
                }
                if (periods.isEmpty()) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(startTime);
                    periods.add(calendar.get(Calendar.DAY_OF_WEEK));
                }
            }
            List<Integer> hours = new ArrayList<>();
            // Checkbox keys are zero-padded to two digits; for example, hour 5 reads ckhour_05 and
            // hour 14 reads ckhour_14.
            for (int i = 0; i < 24; i++) {
                String hour = i < 10 ? "ckhour_0" + i : "ckhour_" + i;
                if ((boolean)model.getValue(hour)) {
                    hours.add(i);
                }
            }
            if (hours.isEmpty()) {
                // With no hour ticked, the hour of validated_time is used; getFragmentInHours
                // against DAY_OF_MONTH gives the hours since midnight, so 14:30 yields 14.
                int hour = Integer.parseInt(String.valueOf(DateUtils.getFragmentInHours(startTime, Calendar.DAY_OF_MONTH)));
                hours.add(hour);
            }
            Map<String, Object> params = new HashMap<>(16);
            params.put("periods", periods);
            params.put("repeatmode", repeatMode);
            params.put("hours", hours);
            params.put("byDay", byDay);

            // Passes the current row's stored JSON as "value", so the picker receives the row's
            // earlier choice.
            int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity");
            params.put("value", model.getValue("constsjson", entryCurrentRowIndex));

            // The action id "periodconsts" is what closedCallBack matches to recognise this
            // picker.
            CloseCallBack closeCallBack = new CloseCallBack(VersionRuleEdit.this, "periodconsts");
            FormShowParameter formShowParameter = ShowFormUtils.assembleShowFormParam(ENTITY_PERIOD_CONSTS, params, closeCallBack, ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();

        // A return value that is not a Map leaves the row untouched.
        if ("periodconsts".equals(actionId) && returnData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnParams = (Map<String, Object>)returnData;
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object> entry : returnParams.entrySet()) {
                // Builds one "key: value" line per entry; for a map {a=1, b=2} the label is "a:
                // 1\nb: 2" once the trailing newline is removed.
                sb.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            // 标签
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            this.getModel().setValue("periodconsts", sb.toString(), entryCurrentRowIndex);
            // 值
            this.getModel().setValue("constsjson", SerializationUtils.toJsonString(returnParams), entryCurrentRowIndex);
        }
    }

    /**
     * Only the first entry of the change set is examined, and a null new value skips all handling,
     * including the preview rebuild.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        if (changeData.getNewValue() == null) {
            return;
        }
        // 描述变化
        if ("txtdesc".equals(name)) {
            IDataModel model = this.getModel();
            String desc = (String)model.getValue("txtdesc");
            // Rewrites the texts loaded as VersionRuleEdit_1 and VersionRuleEdit_3 into
            // VersionRuleEdit_2 and VersionRuleEdit_4, then returns without touching the preview.
            desc = StringUtils.replace(
                desc, ResManager.loadKDString("重复", "VersionRuleEdit_1", "mmc-phm-formplugin"),
                ResManager.loadKDString("进行版本切换", "VersionRuleEdit_2", "mmc-phm-formplugin"));
            desc = StringUtils.replace(
                desc, ResManager.loadKDString("执行", "VersionRuleEdit_3", "mmc-phm-formplugin"),
                ResManager.loadKDString("版本切换", "VersionRuleEdit_4", "mmc-phm-formplugin"));
            model.setValue("txtdesc", desc);
            return;
        }
        // This plugin writes these two fields itself; returning here keeps those writes from
        // rebuilding the preview again.
        if ("example".equals(name) || "codesegment".equals(name)) {
            return;
        }

        // The validators return true when they rejected the change and reset the field; the
        // preview rebuild is skipped in that case.
        if ("codetype".equals(name)) {
            // 编码类型
            if (this.validateCodeType(changeData)) {
                return;
            }
        } else if ("constantvalue".equals(name)) {
            // 固定值
            if (this.validateConstsValue(changeData)) {
                return;
            }
        } else {
            if (ScheduleConsts.CKDATE.contains(name) || name.startsWith("ckhour_") || ScheduleConsts.CKWEEK.contains(name)
                || "comweekbyweek".equals(name) || "combdorw".equals(name)) {
                // Ticking a specific day clears cklastday, because "last day" and specific days
                // exclude each other.
                if (ScheduleConsts.CKDATE.contains(name) && (boolean)changeData.getNewValue()) {
                    this.getModel().setValue("cklastday", null);
                }
                // Any schedule change makes the stored labels outdated on every row.
                this.clearPeriodConsts();
            } else if ("cklastday".equals(name)) {
                this.clearPeriodConsts();
            }
        }
        // 重新设置 example
        this.resetExample();
    }

    /**
     * 清空周期参数，强制要求用户重新选择
     */
    private void clearPeriodConsts() {
        // Only the label is cleared and constsjson is kept, but resetExample skips rows with a
        // blank label, so those rows drop out of the preview until a period is picked again.
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < entryRowCount; i++) {
            this.getModel().setValue("periodconsts", null, i);
        }
    }

    /**
     * Returns true and clears the row's constantvalue when the text contains "!"; otherwise it
     * returns false.
     */
    private boolean validateConstsValue(ChangeData changeData) {
        String constantValue = (String)changeData.getNewValue();
        if (StringUtils.contains(constantValue, "!")) {
            // 不允许存在 ！
            this.getView().showErrorNotification(
                ResManager.loadKDString("编码规则中不可包含符号“!”", "VersionRuleEdit_5", "mmc-phm-formplugin"));
            this.getModel().setValue("constantvalue", null, changeData.getRowIndex());
            return true;
        }
        // 其他情况
        return false;
    }

    /**
     * Only sequence and random types are checked. The change is reverted to the old value if
     * another row has the same type, or if any row has the opposite type. For example, with row 0
     * a sequence, setting row 2 to random hits the second check at i = 0 and row 2 reverts.
     */
    private boolean validateCodeType(ChangeData changeData) {
        String codeType = (String)changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        CodeRuleEntryTypeEnum typeEnum = CodeRuleEntryTypeEnum.getEnums(codeType);
        if (CodeRuleEntryTypeEnum.TYPE_SEQ == typeEnum || CodeRuleEntryTypeEnum.TYPE_RANDOM_NUMBER == typeEnum) {
            DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
            CodeRuleEntryTypeEnum mutexTypeEnum =
                typeEnum == CodeRuleEntryTypeEnum.TYPE_SEQ ? CodeRuleEntryTypeEnum.TYPE_RANDOM_NUMBER : CodeRuleEntryTypeEnum.TYPE_SEQ;
            int size = collection.size();
            for (int i = 0; i < size; i++) {
                DynamicObject dynamicObject = collection.get(i);
                String type = dynamicObject.getString("codetype");
                // The edited row is skipped in the duplicate check only; the opposite-type check
                // needs no skip because the edited row now holds codeType.
                boolean isSame = i != rowIndex && StringUtils.equals(codeType, type);
                if (isSame) {
                    // 已存在，不允许存在两个同类型的编码段
                    this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("已存在“%s”类型的编码段。", "VersionRuleEdit_6", "mmc-phm-formplugin"), typeEnum.getDesc()));
                    this.getModel().setValue("codetype", changeData.getOldValue(), rowIndex);
                    return true;
                }
                boolean hasMutexType = mutexTypeEnum.getTypeStr().equals(type);
                if (hasMutexType) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("“随机码”与“流水号”类型的编码段不能同时存在。", "VersionRuleEdit_7", "mmc-phm-formplugin"));
                    this.getModel().setValue("codetype", changeData.getOldValue(), rowIndex);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 根据编码规则设置示例
     */
    private void resetExample() {
        // Builds the preview row by row, putting each row's separator in front of it except for
        // row 0.
        StringBuilder example = new StringBuilder();
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
        int size = collection.size();
        for (int i = 0; i < size; i++) {
            DynamicObject dynamicObject = collection.get(i);
            if (i != 0) {
                String separators = dynamicObject.getString("separators");
                if (EMPTY.equals(separators)) {
                    separators = "";
                }
                example.append(separators);
            }
            // 编码类型
            String codyType = dynamicObject.getString("codetype");
            CodeRuleEntryTypeEnum typeEnum = CodeRuleEntryTypeEnum.getEnums(codyType);
            switch (typeEnum) {
                case TYPE_FIX_TEXT:
                    // 固定值
                    boolean isPeriodConsts = dynamicObject.getBoolean("isperiodconsts");
                    if (isPeriodConsts) {
                        // 有周期变量,动态取值
                        String constsJson = dynamicObject.getString("constsjson");
                        String periodConsts = dynamicObject.getString("periodconsts");
                        if (!StringUtils.isBlank(periodConsts) && !StringUtils.isBlank(constsJson)) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> constsMap = (Map<String, Object>)SerializationUtils.fromJsonString(constsJson, Map.class);
                            for (Map.Entry<String, Object> entry : constsMap.entrySet()) {
                                example.append(entry.getValue()).append('/');
                            }
                            example.delete(example.length() - 1, example.length());
                        }
                    } else {
                        example.append(dynamicObject.getString("constantvalue"));
                    }
                    break;
                case TYPE_SEQ:
                    // 流水号
                    String initialValue = dynamicObject.getString("initialvalue");
                    int dValue = dynamicObject.getInt("length") - initialValue.length();
                    if (dValue < 0) {
                        initialValue = "1";
                    }
                    for (int j = 0; j < dValue; j++) {
                        example.append('0');
                    }
                    example.append(initialValue);
                    break;
                case TYPE_RANDOM_NUMBER:
                    // 随机码
                    int length = dynamicObject.getInt("length");
                    for (int j = 0; j < length; j++) {
                        example.append('X');
                    }
                    break;
                case TYPE_SYSTEM_TIME_FIELD:
                    // 系统时间字段
                    String dateFormat = dynamicObject.getString("dateformat");
                    if (StringUtils.isBlank(dateFormat)) {
                        break;
                    }
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
                    example.append(simpleDateFormat.format(new Date()));
                    break;
                // Other types add only their separator.
                default:
                    break;
            }
        }
        this.getModel().setValue("example", example.toString());
    }

    /**
     * Row 0 never gets a separator in the preview, so its separators field is hidden; running this
     * after binding covers rules loaded from storage.
     */
    private void hideFirstRowSeparator() {
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        if (entryRowCount > 0) {
            CardEntry cardEntry = this.getControl("entryentity");
            cardEntry.setChildVisible(false, 0, new String[] {"separators"});
        }
    }

    /**
     * Adding a 21st row deletes it at once, which caps the entry at 20 segments. Otherwise the new
     * row takes default_separators and a name built from its 1-based position passed through
     * NumberUtil.toChinese.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        if ("entryentity".equals(e.getEntryProp().getName())) {
            RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
            int rowIndex = rowDataEntity.getRowIndex();
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            if (entryRowCount == 21) {
                this.getModel().deleteEntryRow("entryentity", rowIndex);
                this.getView().showTipNotification(ResManager.loadKDString("编码段数量超过上限值, 无法继续新增。", "VersionRuleEdit_8", "mmc-phm-formplugin"));
                return;
            }
            if (rowIndex == 0) {
                // 首行不可选择分隔符
                CardEntry cardEntry = this.getControl("entryentity");
                cardEntry.setChildVisible(false, rowIndex, new String[] {"separators"});
            }
            this.getModel().setValue("separators", this.getModel().getValue("default_separators"), rowIndex);
            this.getModel().setValue(
                "codesegment",
                ResManager.loadKDString("编码", "VersionRuleEdit_9", "mmc-phm-formplugin") + NumberUtil.toChinese(String.valueOf(rowIndex + 1))
                    + ResManager.loadKDString("段", "VersionRuleEdit_10", "mmc-phm-formplugin"),
                rowIndex);
        }
    }

    /**
     * Cancels the deletion when only one row remains.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if ("entryentity".equals(e.getEntryProp().getName())) {
            int rowCount = this.getModel().getEntryRowCount("entryentity");
            if (rowCount == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("至少需要一条编码规则分段。", "VersionRuleEdit_11", "mmc-phm-formplugin"));
                e.setCancel(true);
            }
        }
    }

    /**
     * Renames every remaining row by its new position so the names stay consecutive, then rebuilds
     * the preview without the deleted row.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if ("entryentity".equals(e.getEntryProp().getName())) {
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < entryRowCount; i++) {
                this.getModel().setValue(
                    "codesegment",
                    ResManager.loadKDString("编码", "VersionRuleEdit_9", "mmc-phm-formplugin") + NumberUtil.toChinese(String.valueOf(i + 1))
                        + ResManager.loadKDString("段", "VersionRuleEdit_10", "mmc-phm-formplugin"),
                    i);
            }
            this.resetExample();
        }
    }

    /**
     * The first close with unsaved data is cancelled and a Yes/No prompt is shown. After Yes,
     * KEY_CLOSE is cached, and the close that follows skips the framework's own data-change check.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (this.getPageCache().get(KEY_CLOSE) == null) {
            if (this.getModel().getDataChanged()) {
                e.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？", "VersionRuleEdit_12", "mmc-phm-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(KEY_CLOSE, this));
            }
        } else {
            e.setCheckDataChange(false);
        }
    }

    /**
     * Answering No caches nothing, so the next close attempt asks again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (KEY_CLOSE.equals(event.getCallBackId()) && event.getResult().equals(MessageBoxResult.Yes)) {
            this.getPageCache().put(KEY_CLOSE, "");
            this.getView().close();
        }
    }
}
