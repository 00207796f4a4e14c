/*
 * Edit-form plugin for a scheduled data pump record: it turns the schedule fields on the form into
 * a Quartz cron expression stored in plan and a readable text in txtdesc. Those fields are repeat
 * mode, cycle count, start time, and the hour, day, weekday and month checkboxes. Each relevant
 * field change goes through propertyChanged, which adjusts the visible panels and then calls
 * genDesc. genDesc builds a CronStruct and hands it to the mode-specific repeatBy helpers, which
 * overwrite some cron fields and append text to the struct's description buffer. When an existing
 * record opens, afterBindData runs the reverse path, restoring checkboxes and tab from the stored
 * plan and comno/comweek before regenerating. Operation hooks guard save, modify and execute, and
 * the data_mapping F7 lookup hides mappings already used in the grid.
 */
package kd.mmc.phm.formplugin.basemanager;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mmc.phm.common.CronStruct;
import kd.mmc.phm.common.EnableEnum;
import kd.mmc.phm.common.basemanager.MonthEnum;
import kd.mmc.phm.common.basemanager.ScheduleConsts;
import kd.mmc.phm.common.basemanager.WeekEnum;
import kd.mmc.phm.common.util.DataCopyTaskUtil;
import kd.mmc.phm.common.util.ShowFormUtils;

import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * <h1>定时任务数据泵编辑插件</h1>
 */
public class DataPumpEdit extends AbstractBillPlugIn implements BeforeF7SelectListener{

    private static final CronParser CRON_PARSER =
        new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
    private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * A new record starts with its creating organization set to the organization of the current
     * request context.
     */
    @Override
    public void afterCreateNewData(EventObject e){
        getModel().setValue("createorg", RequestContext.get().getOrgId());
    }

    /**
     * Registers this plugin as the F7 listener of the data_mapping grid field. It also links the
     * tab control to combdorw, so choosing the date tab stores "d" and the week tab stores "w".
     * repeatByMonthDay later reads combdorw to pick day-of-month or Nth-weekday scheduling.
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        BasedataEdit dataMapping = this.getControl("data_mapping");
        dataMapping.addBeforeF7SelectListener(this);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(tabSelectEvent ->{
            String key = tabSelectEvent.getTabKey();
            if(StringUtils.equals("tabdatepage", key)){
                getModel().setValue("combdorw", "d");
            }
            else if(StringUtils.equals("tabweekpage", key)){
                getModel().setValue("combdorw", "w");
            }
        });
    }

    /**
     * Vetoes three operations by cancelling the args and showing a tip. Save needs a data_mapping
     * in every grid row, and the first empty row stops the check. Modify is refused while enable
     * equals the ENABLE value. Execute is refused while the model holds unsaved changes, so the
     * run always uses the stored plan.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        if(StringUtils.equals("save", formOperate.getOperateKey())){
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            for(DynamicObject entry : entryEntity){
                DynamicObject mapping = entry.getDynamicObject("data_mapping");
                if(Objects.isNull(mapping)){
                    getView().showTipNotification(ResManager.loadKDString("数据映射字段不能为空", "DataPumpEdit_0", "mmc-phm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }

        }
        else if(StringUtils.equals("modify", formOperate.getOperateKey())){
            String enable = (String)getModel().getValue("enable");
            if(StringUtils.equals(EnableEnum.ENABLE.getValue(), enable)){
                getView().showTipNotification(ResManager.loadKDString("请先禁用，再修改!", "DataPumpEdit_1", "mmc-phm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
        else if(StringUtils.equals("execute", formOperate.getOperateKey())){
            if(getModel().getDataChanged()){
                getView().showTipNotification(ResManager.loadKDString("当前数据已经发生改变，请先保存！", "DataPumpEdit_2", "mmc-phm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Runs only when execute succeeded and returned a result. It passes the record number and the
     * trigger numbers that DataCopyTaskUtil derives from this data entity to the phm_process_pump
     * form, shown modally.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        if(StringUtils.equals("execute", args.getOperateKey()) && args.getOperationResult() != null
            && args.getOperationResult().isSuccess()){

            Map<String, Object> params = new HashMap<>(2);
            // 抽取任务号
            params.put("number", getModel().getValue("number"));
            // 查询出所有触发器任务的number
            List<String> triggerNumbers = DataCopyTaskUtil.getNumbersByDataPump(new DynamicObject[]{getModel().getDataEntity()});
            params.put("triggerNumbers", triggerNumbers);
            FormShowParameter formShowParameter =
                ShowFormUtils.assembleShowFormParam("phm_process_pump", params, null, ShowType.Modal);

            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Rebuilds the schedule UI from stored values when an existing record is opened; a new record
     * skips all of this. The order matters: adjustByRepeatMode sets panel visibility first, the
     * stored comno/comweek are then copied into the pair for the current mode, and adjustByCron
     * restores checkboxes before genDesc reads them back.
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        getView().setVisible(false, "advconap_api");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if(!status.equals(OperationStatus.ADDNEW)){
            // 根据重复模式，初始化设置界面设置
            adjustByRepeatMode();
            Object comNo = getModel().getValue("comno");
            Object comWeek = getModel().getValue("comweek");

            Tab tab = this.getControl("tabap");
            String comBdOrw = (String)getModel().getValue("combdorw");
            if(StringUtils.equals(comBdOrw, "w")){
                tab.activeTab("tabweekpage");
            }
            String repeatMode = (String)getModel().getValue("repeatmode");
            if(StringUtils.equals(repeatMode, "m")){
                // In monthly mode the stored Nth/weekday pair is shown in the week-tab selectors.
                getModel().setValue("comnobyweek", comNo);
                getModel().setValue("comweekbyweek", comWeek);
            }
            else if(StringUtils.equals(repeatMode, "y")){
                // Yearly mode shows the month selectors here, because adjustByMonth only reveals
                // them when a month checkbox changes.
                getView().setVisible(true, "comnobymonth", "comweekbymonth");
                getModel().setValue("comnobymonth", comNo);
                getModel().setValue("comweekbymonth", comWeek);
            }
            // 根据cron表达式，对重复模式的使用情况进行初始设置
            adjustByCron();

            // genDesc also rewrites plan from the restored checkboxes.
            getModel().setValue("txtdesc", genDesc());
        }
        // Clears the dirty flag raised by the setValue calls above. Without this, a freshly opened
        // record would count as changed and the execute check in beforeDoOperation would block it
        // at once.
        getModel().setDataChanged(false);
    }

    /**
     * 根据cron表达式，初始化小时及最后一日的勾选
     */
    private void adjustByCron(){
        String repeatMode = (String)getModel().getValue("repeatmode");
        String cron = (String)getModel().getValue("plan");
        if(StringUtils.isBlank(cron)){
            return;
        }
        String[] crons = cron.split(" ");
        if(crons.length < 6){
            return;
        }
        String hourCron = crons[2];
        String dayCron = crons[3];
        // Hourly mode keeps hours as "0/N" from cyclenum, so its hour boxes are left untouched.
        if(StringUtils.isNotBlank(hourCron) && !StringUtils.equalsIgnoreCase("h", repeatMode)){
            // All 24 boxes ckhour_00 to ckhour_23 are cleared first, so only hours listed in the
            // plan end up ticked. A "*" hour field leaves every box cleared.
            Stream.iterate(0, x -> x = x + 1).limit(24).forEachOrdered(h ->{
                String hour = h < 10 ? "ckhour_0" + h : "ckhour_" + h;
                getModel().setValue(hour, "0");
            });
            if(!StringUtils.equals("*", hourCron)){
                String[] hours = hourCron.split(",");
                Arrays.stream(hours).forEach(x ->
                {
                    // Only plain integer entries map to an hour box. A range or step such as
                    // "0/2" has no box and is skipped.
                    if(!x.matches("\\d+")){
                        return;
                    }
                    String hour = Integer.parseInt(x) < 10 ? "ckhour_0" + x : "ckhour_" + x;
                    getModel().setValue(hour, "1");
                });
            }
        }
        // A last-day plan clears every specific date box, matching setCronByMonthDay, which
        // ignores the date boxes once last day is ticked.
        if(StringUtils.isNotBlank(dayCron) && StringUtils.equals("L", dayCron)){
            getModel().setValue("cklastday", "1");
            ScheduleConsts.CKDATE.forEach(x -> getModel().setValue(x, "0"));
        }
    }

    /**
     * 设置cron表达式，控件关联设置
     * 
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if(StringUtils.equals("data_mapping", name)){
            // Only the first change entry is read, so its row index decides which grid row's
            // metadata is updated.
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject mapping =
                (DynamicObject)getModel().getValue("data_mapping", changeData.getRowIndex());
            if(Objects.nonNull(mapping)){
                getModel().setValue("metadata", mapping.get("meta.masterid"),
                    changeData.getRowIndex());
            }
            else{
                getModel().setValue("metadata", null, changeData.getRowIndex());
            }
            return;
        }
        if(StringUtils.equals("txtdesc", name) || StringUtils.equals("plan", name)){
            return;
        }
        // Copies the edited mode-specific pair back into the shared comno/comweek. The replace
        // calls select the sibling of the same suffix. For "comweekbymonth", the comno read uses
        // "comnobymonth" and the comweek read keeps "comweekbymonth". For "comnobyweek", both
        // reads resolve to "comnobyweek" and "comweekbyweek".
        if(name.startsWith("comnoby") || name.startsWith("comweekby")){
            getModel().setValue("comno", getModel().getValue(name.replace("comweek", "comno")));
            getModel().setValue("comweek", getModel().getValue(name.replace("comno", "comweek")));
            String comNo = (String)getModel().getValue("comno");
            String comWeek = (String)getModel().getValue("comweek");
            // For the yearly selectors, ckbyweek is ticked only when both values are present; it
            // decides whether repeatByMonthly applies an Nth-weekday rule.
            if(name.endsWith("bymonth")){
                getModel().setValue("ckbyweek", StringUtils.isNotBlank(comNo) && StringUtils.isNotBlank(comWeek));
            }
        }

        if(StringUtils.equals("repeatmode", name)){
            adjustByRepeatMode();
        }

        adjustByMonth(name);

        getModel().setValue("txtdesc", genDesc());
    }

    /**
     * 当每月复选框为非全未选择时，界面显示每月模式View
     * @param name 变更的属性名
     */
    private void adjustByMonth(String name){
        boolean isMonth = false;
        for(String propMonth : ScheduleConsts.CKMONTH){
            if(StringUtils.equals(propMonth, name)){
                isMonth = true;
                break;
            }
        }
        if(isMonth){
            boolean changeMonth = false;
            for(String month : ScheduleConsts.CKMONTH){
                boolean selected = (boolean)getModel().getValue(month);
                if(selected){
                    changeMonth = true;
                    break;
                }
            }
            getView().setVisible(changeMonth, "comnobymonth");
            getView().setVisible(changeMonth, "comweekbymonth");
        }
    }

    /**
     * 生成重复方式描述，并同步设置cron表达式
     * @return 重复方式描述
     */
    private String genDesc(){
        int cycleNum = (int)getModel().getValue("cyclenum");
        if(cycleNum <= 0){
            return "";
        }
        Calendar startTime = getStartTime();
        CronStruct cron = getCronStruct(startTime);
        StringBuilder descBuf = cron.getDescBuf();
        String repeatMode = (String)getModel().getValue("repeatmode");
        descBuf.append(ResManager.loadKDString("事件将于", "DataPumpEdit_3", "mmc-phm-formplugin", new Object[0]));
        String startTimeStr = new SimpleDateFormat(DATETIME_FORMAT).format(startTime.getTime());
        descBuf.append(startTimeStr).append(ResManager.loadKDString("起，", "DataPumpEdit_4", "mmc-phm-formplugin", new Object[0]));
        switch(repeatMode){
            case "n":// 不重复
                // "Not repeating" discards any text already in the buffer. The plan written below
                // is the struct as getCronStruct produced it.
                descBuf.setLength(0);
                descBuf.append(ResManager.loadKDString("事件不重复", "DataPumpEdit_5", "mmc-phm-formplugin", new Object[0]));
                break;
            case "mi":// 按分
                // Minute mode uses checked hours as an hour filter, or "*" when none are checked.
                // A cycle of 15 gives minutes "0/15", firing at 0, 15, 30 and 45.
                repeatByHour(cron, repeatMode);
                descBuf.append('每').append(cycleNum).append(ResManager.loadKDString("分钟重复。 ", "DataPumpEdit_6", "mmc-phm-formplugin",
                    new Object[0]));
                if(cycleNum > 1){
                    cron.setMinutes("0/" + cycleNum);
                }
                else{
                    cron.setMinutes("*");
                }
                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);
                break;
            case "h":// 按时
                // 最大重复23小时
                if(cycleNum > 23){
                    cycleNum = 23;
                    getModel().setValue("cyclenum", 23);
                    getView()
                        .showErrorNotification(ResManager.loadKDString("最多只能每23小时重复", "DataPumpEdit_7", "mmc-phm-formplugin", new Object[0]));
                }
                String hours = "0/" + cycleNum;
                cron.setHours(hours);
                cron.setMinutes(String.valueOf(startTime.get(Calendar.MINUTE)));
                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);

                descBuf.append('每').append(cycleNum).append(ResManager.loadKDString("小时重复。 ", "DataPumpEdit_8", "mmc-phm-formplugin", new Object[0]));
                break;
            case "d":// 按天
                descBuf.append('每').append(cycleNum).append('天');
                // Multi-day cycles count from the start day within each month. A start on the 10th
                // with a cycle of 3 gives "10/3": the 10th, 13th, 16th and so on.
                if(cycleNum > 1){
                    String day = String.valueOf(startTime.get(Calendar.DAY_OF_MONTH));
                    cron.setDayOfMonth(day + "/" + cycleNum);
                }
                else{
                    cron.setDayOfMonth("*");
                }
                repeatByHour(cron, repeatMode);
                cron.setMinutes(String.valueOf(startTime.get(Calendar.MINUTE)));
                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);

                descBuf.append(ResManager.loadKDString("重复。 ", "DataPumpEdit_9", "mmc-phm-formplugin", new Object[0]));
                break;
            case "w":// 按周
                descBuf.append('每').append(cycleNum).append('周');
                // repeatByWeek replaces this day-of-month value with "?" and sets the weekdays.
                // The cycle stays 1 because adjustByRepeatMode fixes and locks it for weekly mode.
                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setYear(null);

                repeatByWeek(cron);
                repeatByHour(cron, repeatMode);
                descBuf.append(ResManager.loadKDString("重复。 ", "DataPumpEdit_9", "mmc-phm-formplugin", new Object[0]));
                break;
            case "m":// 按月
                descBuf.append('每').append(cycleNum).append('月');
                // A start in April (Calendar.MONTH 3, plus 1 for cron's 1-based months) with a
                // cycle of 2 gives "4/2": April, June, August and so on.
                if(cycleNum > 1){
                    // cycleNum > 1时，从所选初始日期的月份开始
                    String month = String.valueOf(startTime.get(Calendar.MONTH) + 1);
                    cron.setMonth(month + "/" + cycleNum);
                }
                else{
                    cron.setMonth("*");
                }
                cron.setYear(null);

                repeatByMonthDay(cron);
                repeatByHour(cron, repeatMode);

                descBuf.append(ResManager.loadKDString("重复。 ", "DataPumpEdit_9", "mmc-phm-formplugin", new Object[0]));
                break;
            case "y":// 按年
                descBuf.append('每').append(cycleNum).append('年');
                cron.setYear(null);

                // Yearly mode has no cycle in the cron itself; months come from the month
                // checkboxes and an optional Nth-weekday rule.
                repeatByMonthly(cron);
                repeatByHour(cron, repeatMode);

                descBuf.append(ResManager.loadKDString("重复。 ", "DataPumpEdit_9", "mmc-phm-formplugin", new Object[0]));
                break;
            default :
                break;
        }
        // Plan is written on every call for every mode, after the helpers have finished changing
        // the struct.
        getModel().setValue("plan", cron.toString());
        if(!StringUtils.equals("n", repeatMode)){
            descBuf.append(ResManager.loadKDString("预计下一次执行时间：", "DataPumpEdit_10", "mmc-phm-formplugin", new Object[0]));
            descBuf.append(computeFireTimes(cron.toString(), startTime.getTime(), 1));
        }
        return descBuf.toString();
    }

    /**
     * A new record gets a struct seeded from the start time. An existing one parses its stored
     * plan, so cron fields that the current mode does not overwrite keep their stored values. An
     * empty plan on an existing record leaves a default struct.
     */
    private CronStruct getCronStruct(Calendar startTime){
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        CronStruct cron = new CronStruct();
        if(status.equals(OperationStatus.ADDNEW)){
            cron = CronStruct.init(startTime);
        }
        else{
            String cronExp = (String)getModel().getValue("plan");
            if(StringUtils.isNotEmpty(cronExp)){
                cron = CronStruct.parse(cronExp);
            }
        }
        return cron;
    }

    /**
     * Uses Quartz's TriggerUtils to compute fire times of the expression from startDate and
     * formats the first one. A ParseException from an invalid expression becomes a KDBizException
     * whose message includes the parser's text.
     */
    private String computeFireTimes(String cronExp, Date startDate, Integer numTimes){
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATETIME_FORMAT);
        try{
            CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
            cronTriggerImpl.setCronExpression(cronExp);
            cronTriggerImpl.setStartTime(startDate);
            List<Date> dateList = TriggerUtils.computeFireTimes(cronTriggerImpl, null, numTimes);
            return dateFormat.format(dateList.get(0));
        }
        catch(ParseException e){
            throw new KDBizException(e, new ErrorCode("",
                ResManager.loadKDString("cron表达式设置错误，请修改：%s", "DataPumpEdit_11", "mmc-phm-formplugin", new Object[0])), e.getMessage());
        }
    }

    /**
     * 获取重复小时。
     */
    private void repeatByHour(CronStruct cron, String repeatMode){
        IDataModel dataModel = this.getView().getModel();

        StringBuilder cronExp = new StringBuilder();
        StringBuilder cronDesc = new StringBuilder();
        Stream.iterate(0, x -> x = x + 1).limit(24).forEachOrdered(h ->{
            String hour = h < 10 ? "ckhour_0" + h : "ckhour_" + h;
            boolean checked = (Boolean)dataModel.getValue(hour);
            if(checked){
                cronExp.append(h).append(',');
                cronDesc.append(h).append(ResManager.loadKDString("时，", "DataPumpEdit_12", "mmc-phm-formplugin", new Object[0]));
            }
        });
        String cronExpStr = "";
        if(cronExp.length() > 0){
            cronExpStr = cronExp.substring(0, cronExp.length() - 1);
        }
        else{
            cronExpStr = "mi".equals(repeatMode) ? "*" : cron.getHours();
        }
        if(cronDesc.length() > 0){
            cron.getDescBuf().append(cronDesc.substring(0, cronDesc.length() - 1));
        }
        cron.setHours(cronExpStr);
    }

    /**
     * 获取重复年。
     */
    private void repeatByMonthly(CronStruct cron){
        IDataModel dataModel = getModel();
        String conStr = ResManager.loadKDString("的", "DataPumpEdit_13", "mmc-phm-formplugin", new Object[0]);
        StringBuilder months = new StringBuilder();
        StringBuilder descBuf = cron.getDescBuf();
        MonthEnum[] values = MonthEnum.values();
        for(int i = 0; i < ScheduleConsts.CKMONTH.size(); i++){
            if((Boolean)dataModel.getValue(ScheduleConsts.CKMONTH.get(i))){
                descBuf.append(conStr).append(values[i].getName());
                conStr = ",";
                months.append(values[i].getValue()).append(',');
            }
        }
        if(months.length() == 0){
            months.append(getStartTime().get(Calendar.MONTH) + 1);
        }
        else{
            String substring = months.substring(0, months.length() - 1);
            months.setLength(0);
            months.append(substring);
        }
        cron.setMonth(months.toString());
        if((Boolean)dataModel.getValue("ckbyweek")){
            repeatByNoWeek(cron);
        }
    }

    /**
     * 按月重复时，根据按日或按周设置cron。
     */
    private void repeatByMonthDay(CronStruct cron){
        IDataModel dataModel = getModel();

        String byDayOrWeek = (String)dataModel.getValue("combdorw");
        if(StringUtils.equals(byDayOrWeek, "d")){
            setCronByMonthDay(cron);
        }
        else if(StringUtils.equals(byDayOrWeek, "w")){
            repeatByNoWeek(cron);
        }
    }

    /**
     * Ticking last day wins over any date boxes and gives "L". Otherwise ticked boxes at index i
     * become day i+1, so ticking the 5th and 20th gives "5,20". With none ticked, the struct's
     * existing day-of-month is kept, or the start day is used if that is blank.
     */
    private void setCronByMonthDay(CronStruct cron){
        StringBuilder days = new StringBuilder();
        char conStr = '的';
        if((Boolean)getModel().getValue("cklastday")){
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("最后一日", "DataPumpEdit_14", "mmc-phm-formplugin", new Object[0]));
            days.append('L').append(',');
        }
        else{
            for(int i = 0; i < ScheduleConsts.CKDATE.size(); i++){
                if((Boolean)getModel().getValue(ScheduleConsts.CKDATE.get(i))){
                    cron.getDescBuf().append(conStr).append(i + 1).append('日');
                    conStr = ',';
                    days.append(i + 1).append(',');
                }
            }
        }
        if(days.length() == 0){
            if(StringUtils.isBlank(cron.getDayOfMonth())){
                days.append(getStartTime().get(Calendar.DAY_OF_MONTH));
            }
            else{
                days.append(cron.getDayOfMonth());
            }
        }
        else{
            String subString = days.substring(0, days.length() - 1);
            days.setLength(0);
            days.append(subString);
        }
        cron.setDayOfMonth(days.toString());
        // dayOfWeek设置为?，表示day和week是冲突，忽略其中一个
        if(!StringUtils.equals("?", days.toString())){
            cron.setDayOfWeek("?");
        }
    }

    /**
     *设置每月第几个星期几模式。
     * 
     */
    private void repeatByNoWeek(CronStruct cron){
        IDataModel dataModel = getModel();
        String no = (String)dataModel.getValue("comno");
        String noWeek = (String)dataModel.getValue("comweek");
        StringBuilder descBuf = cron.getDescBuf();
        if(no == null || noWeek == null){
            return;
        }
        setDescByNoWeek(no, noWeek, descBuf);
        setPlanByNoWeek(cron, no, noWeek);
    }

    /**
     * Maps the (no, noWeek) pair to Quartz fields. no is "1" to "5" or "L", and the string compare
     * puts "L" outside the 1–5 range. noWeek "1" to "7" is a weekday in Quartz numbering, where 1
     * is Sunday. For example ("2","3") gives "3#2", the second Tuesday, and ("L","6") gives "6L",
     * the last Friday. noWeek "8" picks a plain day of the month, and any other value counts as a
     * working day.
     */
    private void setPlanByNoWeek(CronStruct cron, String no, String noWeek){
        // 分别考虑周几、自然日和工作日三种情况
        boolean inWeek = no.compareTo("1") >= 0 && no.compareTo("5") <= 0;
        if((noWeek.compareTo("1") >= 0 && noWeek.compareTo("8") < 0)){// 周几
            if(inWeek){
                // 第几个周几的形式
                cron.setDayOfWeek(noWeek + '#' + no);
            }
            else{
                // 最后一个周几的形式
                cron.setDayOfWeek(noWeek + "L");
            }
            cron.setDayOfMonth("?");
        }
        else if(StringUtils.equals(noWeek, "8")){// 自然日
            // For example no "3" gives day 3 of the month, and "L" gives the month's last day.
            if(inWeek){
                cron.setDayOfMonth(no);
            }
            else{
                cron.setDayOfMonth("L");
            }
            cron.setDayOfWeek("?");
        }
        else{// 工作日
            if(inWeek && !StringUtils.equals(no, "1")){
                // This parseInt is only reached for no "2" to "5". A cron has no Nth working day, so
                // these stay the no-th weekday no+1.
                String workday = String.valueOf(Integer.parseInt(no) + 1);
                cron.setDayOfWeek(workday + '#' + no);
                cron.setDayOfMonth("?");
            }
            else{
                // 第一个、最后一个工作日：离1号、月末最近的工作日，不跨月
                cron.setDayOfMonth(inWeek ? "1W" : "LW");
                cron.setDayOfWeek("?");
            }
        }
    }

    /**
     * Appends the ordinal and then the weekday or day-kind text to the buffer. A value outside the
     * listed cases appends nothing for that part.
     */
    private void setDescByNoWeek(String no, String noWeek, StringBuilder descBuf){
        switch(no){
            case "1":
                descBuf.append(ResManager.loadKDString("第一个", "DataPumpEdit_15", "mmc-phm-formplugin", new Object[0]));
                break;
            case "2":
                descBuf.append(ResManager.loadKDString("第二个", "DataPumpEdit_16", "mmc-phm-formplugin", new Object[0]));
                break;
            case "3":
                descBuf.append(ResManager.loadKDString("第三个", "DataPumpEdit_17", "mmc-phm-formplugin", new Object[0]));
                break;
            case "4":
                descBuf.append(ResManager.loadKDString("第四个", "DataPumpEdit_18", "mmc-phm-formplugin", new Object[0]));
                break;
            case "5":
                descBuf.append(ResManager.loadKDString("第五个", "DataPumpEdit_19", "mmc-phm-formplugin", new Object[0]));
                break;
            case "L":
                descBuf.append(ResManager.loadKDString("最后一个", "DataPumpEdit_20", "mmc-phm-formplugin", new Object[0]));
                break;
            default :
                break;
        }
        switch(noWeek){
            case "1":
                descBuf.append(ResManager.loadKDString("星期日", "DataPumpEdit_21", "mmc-phm-formplugin", new Object[0]));
                break;
            case "2":
                descBuf.append(ResManager.loadKDString("星期一", "DataPumpEdit_22", "mmc-phm-formplugin", new Object[0]));
                break;
            case "3":
                descBuf.append(ResManager.loadKDString("星期二", "DataPumpEdit_23", "mmc-phm-formplugin", new Object[0]));
                break;
            case "4":
                descBuf.append(ResManager.loadKDString("星期三", "DataPumpEdit_24", "mmc-phm-formplugin", new Object[0]));
                break;
            case "5":
                descBuf.append(ResManager.loadKDString("星期四", "DataPumpEdit_25", "mmc-phm-formplugin", new Object[0]));
                break;
            case "6":
                descBuf.append(ResManager.loadKDString("星期五", "DataPumpEdit_26", "mmc-phm-formplugin", new Object[0]));
                break;
            case "7":
                descBuf.append(ResManager.loadKDString("星期六", "DataPumpEdit_27", "mmc-phm-formplugin", new Object[0]));
                break;
            case "8":
                descBuf.append(ResManager.loadKDString("自然日", "DataPumpEdit_28", "mmc-phm-formplugin", new Object[0]));
                break;
            case "9":
                descBuf.append(ResManager.loadKDString("工作日", "DataPumpEdit_29", "mmc-phm-formplugin", new Object[0]));
                break;
            default :
                break;
        }
    }

    /**
     *获取重复周。
     */
    private void repeatByWeek(CronStruct cron){
        IDataModel dataModel = getModel();
        String conStr = ResManager.loadKDString("的", "DataPumpEdit_13", "mmc-phm-formplugin", new Object[0]);
        StringBuilder descBuf = cron.getDescBuf();
        StringBuilder weekDays = new StringBuilder();
        WeekEnum[] values = WeekEnum.values();
        for(int i = 0; i < ScheduleConsts.CKWEEK.size(); i++){
            if((Boolean)dataModel.getValue(ScheduleConsts.CKWEEK.get(i))){
                descBuf.append(conStr).append(values[i].getName());
                conStr = ",";
                weekDays.append(values[i].getValue()).append(',');
            }
        }
        if(weekDays.length() == 0){
            weekDays.append(getStartTime().get(Calendar.DAY_OF_WEEK));
        }
        else{
            String subString = weekDays.substring(0, weekDays.length() - 1);
            weekDays.setLength(0);
            weekDays.append(subString);
        }
        cron.setDayOfMonth("?");
        cron.setDayOfWeek(weekDays.toString());
    }

    /**
     * Returns the validated_time as a Calendar. When that field is empty it falls back to the
     * current time and also writes that time into the field, so later calls within the same edit
     * reuse it.
     */
    private Calendar getStartTime(){
        Date startTime = (Date)getModel().getValue("validated_time");
        Calendar crStartTime = Calendar.getInstance();
        if(startTime != null){
            crStartTime.setTimeInMillis(startTime.getTime());
        }
        else{
            getModel().setValue("validated_time", crStartTime.getTime());
        }
        return crStartTime;
    }

    /**
     * cron表达式，重复或更改模式相关的界面。
     */
    private void adjustByRepeatMode(){
        String repeatMode = (String)getModel().getValue("repeatmode");
        IFormView formView = getView();
        // 重置选项卡中的所有的视图，在重复周、重复日、重复月、重复小时视图中，根据repeatMode选择显示
        formView.setVisible(false, "flexpweek", "flexpworday", "flexpmonths", "flexphour");
        formView.setEnable(true, new String[] {"cyclenum"});
        switch(repeatMode){
            case "mi":// 按分钟
            case "d":// 按天
                formView.setVisible(true, "flexphour");
                break;
            case "h":// 按小时
                formView.setVisible(false, "flexphour");
                break;
            case "w":// 按周
                formView.setVisible(true, "flexpweek", "flexphour");
                getModel().setValue("cyclenum", 1);
                formView.setEnable(false, new String[] {"cyclenum"});
                break;
            case "m":// 按月
                formView.setVisible(true, "flexpworday", "flexphour");
                break;
            case "y":// 按年
                formView.setVisible(true, "flexpmonths", "flexphour");
                getModel().setValue("cyclenum", 1);
                formView.setEnable(false, "cyclenum");
                break;
            case "n":// 不重复
                formView.setEnable(false, new String[] {"cyclenum"});
                break;
            default :
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        Control control = (Control)beforeF7SelectEvent.getSource();
        String key = control.getKey();
        if(StringUtils.equals("data_mapping", key)){
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            Set<Long> mappingIdSet = new HashSet<>(entryEntity.size());
            for(DynamicObject entry : entryEntity){
                DynamicObject mapping = entry.getDynamicObject("data_mapping");
                if(mapping != null){
                    long mappingId = mapping.getLong("id");
                    mappingIdSet.add(mappingId);
                }
            }
            if(!mappingIdSet.isEmpty()){
                ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                listShowParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "not in", mappingIdSet));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e){
        super.beforeClosed(e);
        // 关闭时不检查数据是否改变
        e.setCheckDataChange(false);
    }

}
