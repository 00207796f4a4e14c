/*
 * Turns the schedule fields of a bill form into a cron expression stored in "plan" and a readable
 * description in "txtdesc", and sets which panels show for the chosen repeat mode. Load and copy
 * events restore the view from saved values, and each property change except to "txtdesc" or
 * "plan" rebuilds both strings through genDesc. genDesc starts from a CronStruct made by
 * getCronStruct, fills its fields per mode through the repeatBy helpers, which read the checkbox
 * and combo fields, and then appends the next five fire times. The start time comes from
 * "validated_time", which getStartTime fills with the current time when it is empty.
 */
package kd.mmc.phm.formplugin.tpl;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.mmc.phm.common.CronStruct;
import kd.mmc.phm.common.basemanager.MonthEnum;
import kd.mmc.phm.common.basemanager.ScheduleConsts;
import kd.mmc.phm.common.basemanager.WeekEnum;
import kd.mmc.phm.common.enums.RepeatMode;
import kd.mmc.phm.common.errorcode.PHMErrorCode;
import kd.mmc.phm.common.util.CronTriggerUtils;

/**
 * 调度模板插件：根据页面设定生成cron表达式及描述
 */
public class ScheduleTemplatePlugin extends AbstractBillPlugIn {

    /**
     * Wires the tab control "tabap" so that switching between the day page and the week page sets
     * "combdorw", which repeatByMonthDay later reads to choose date boxes or an Nth-weekday rule.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("tabap");
        // 切换按天/按周选项卡时，同步设置按天或按周的取值
        tab.addTabSelectListener(t -> {
            String key = t.getTabKey();
            if ("tabdatepage".equals(key)) {
                this.getModel().setValue("combdorw", RepeatMode.DAY.getValue());
            } else if ("tabweekpage".equals(key)) {
                this.getModel().setValue("combdorw", RepeatMode.WEEK.getValue());
            }
        });
    }

    @Override
    public void afterLoadData(EventObject e) {
        // 根据计划状态，设置页面的显示状态
        resetViewBySchedule();
    }

    /**
     * 根据计划状态，设置页面的显示状态
     */
    private void resetViewBySchedule() {
        // 根据执行周期调整页面各设定区域的显示
        adjustByRepeatMode();

        // The saved ordinal and weekday live in "comno" and "comweek"; they are read before any
        // field changes so they can be copied into the selectors that the current mode shows.
        Object comNo = this.getModel().getValue("comno");
        Object comWeek = this.getModel().getValue("comweek");
        Tab tab = this.getControl("tabap");
        String comBdOrw = (String) this.getModel().getValue("combdorw");
        // 如果按周执行，默认激活按周选项卡
        if (StringUtils.equals(comBdOrw, RepeatMode.WEEK.getValue())) {
            tab.activeTab("tabweekpage");
        }
        // Month mode edits the pair "comnobyweek"/"comweekbyweek" and year mode edits
        // "comnobymonth"/"comweekbymonth". Copying the saved values into the visible pair lets the
        // user see them, while propertyChanged copies later edits back to "comno"/"comweek".
        String repeatMode = (String) this.getModel().getValue("repeatmode");
        if (StringUtils.equals(repeatMode, RepeatMode.MONTH.getValue())) {
            this.getModel().setValue("comnobyweek", comNo);
            this.getModel().setValue("comweekbyweek", comWeek);
        } else if (StringUtils.equals(repeatMode, RepeatMode.YEAR.getValue())) {
            // 如果执行周期为年，则显示按月的序号和星期下拉框
            this.getView().setVisible(Boolean.TRUE, "comnobymonth", "comweekbymonth");
            this.getModel().setValue("comnobymonth", comNo);
            this.getModel().setValue("comweekbymonth", comWeek);
        }
        // Runs last, after adjustByRepeatMode has set panel visibility, so the hour boxes and the
        // last-day box match the cron.
        adjustByCron();
    }

    /**
     * A copied bill gets the current time as its start, so the view is rebuilt and both the
     * description and the cron are regenerated from that new start rather than from the source
     * bill's start.
     */
    @Override
    public void afterCopyData(EventObject e) {
        this.getModel().setValue("validated_time", new Date());
        resetViewBySchedule();
        this.getModel().setValue("txtdesc", genDesc());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read; its new and old values feed the
        // "cyclenum" check below.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // 手动输入描述时不再重新产生描述
        if (StringUtils.equals("txtdesc", name) || StringUtils.equals("plan", name)) {
            // genDesc itself writes both of these fields, so neither one is handled as a schedule
            // edit.
            return;
        }
        if ("cyclenum".equals(name)) {
            String repeatMode = (String) this.getModel().getValue("repeatmode");
            // The cast expects the field to hold an Integer.
            int cyclenum = (Integer) newValue;
            // 如果调度策略为“月”，则执行频率最大为12，如果超过12，则提示，并恢复原值。
            if (cyclenum > 12 && RepeatMode.MONTH.getValue().equals(repeatMode)) {
                this.getView().showTipNotification(ResManager.loadKDString("执行周期为“月“时，执行频率不能超过12", "ScheduleTemplatePlugin_0", "mmc-phm-formplugin"));
                this.getModel().setValue(name, changeData.getOldValue());
            }
        }

        // 按周或按月的序号、星期下拉框改变时，同步到页面的序号和星期
        if (name.startsWith("comnoby") || name.startsWith("comweekby")) {
            // The two replace calls pair a selector with its partner. For "comweekbymonth", the
            // first call reads "comnobymonth" and the second reads "comweekbymonth" unchanged. For
            // "comnobyweek", the first reads "comnobyweek" and the second reads "comweekbyweek".
            this.getModel().setValue("comno", this.getModel().getValue(name.replace("comweek", "comno")));
            this.getModel().setValue("comweek", this.getModel().getValue(name.replace("comno", "comweek")));
            String comNo = (String) this.getModel().getValue("comno");
            String comWeek = (String) this.getModel().getValue("comweek");
            // Only the year-mode pair sets "ckbyweek", to true when both the ordinal and the
            // weekday are filled. repeatByMonthly uses that flag to decide whether to add an
            // Nth-weekday rule.
            if (name.endsWith("bymonth")) {
                this.getModel().setValue("ckbyweek", StringUtils.isNotBlank(comNo) && StringUtils.isNotBlank(comWeek));
            }
        }

        // 如果执行周期被修改
        if (StringUtils.equals("repeatmode", name)) {
            adjustByRepeatMode();
        }

        // 如果用户选择了月份，根据是否有选中的月份控制按月的序号和星期下拉框的显示
        adjustByMonth(name);
        // Runs after every handled change, so "plan" and the description are rebuilt from the
        // current fields each time.
        this.getModel().setValue("txtdesc", genDesc());
    }

    /**
     * Shows the year-mode ordinal and weekday selectors only while at least one month box is
     * ticked. It does anything only when the changed property is one of the names in
     * ScheduleConsts.CKMONTH.
     */
    private void adjustByMonth(String name) {
        // 如果属性是月份（1-12）
        boolean isMonth = false;
        for (String ckMonth : ScheduleConsts.CKMONTH) {
            if (StringUtils.equals(ckMonth, name)) {
                isMonth = true;
                break;
            }
        }
        if (isMonth) {
            boolean changeMonth = false;
            for (String month : ScheduleConsts.CKMONTH) {
                // The cast requires each month field to hold a non-null Boolean.
                boolean selected = (boolean) this.getModel().getValue(month);
                if (selected) {
                    changeMonth = true;
                    break;
                }
            }
            this.getView().setVisible(changeMonth, "comnobymonth");
            this.getView().setVisible(changeMonth, "comweekbymonth");
        }
    }

    /**
     * Builds the starting cron. A new bill or the non-repeating mode initializes it from the start
     * time; otherwise the saved "plan" is parsed, and an empty plan leaves a default CronStruct.
     * In every case the minutes are overwritten with the start minute, e.g. a start of 08:35 gives
     * minutes "35", and genDesc's minute mode replaces that value later.
     */
    private CronStruct getCronStruct(Calendar startTime, RepeatMode repeatModeEnum) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        CronStruct cron = new CronStruct();
        // 新增场景或不重复时按开始时间初始化，否则获得页面已有的cron表达式
        if (status.equals(OperationStatus.ADDNEW) || RepeatMode.NONE == repeatModeEnum) {
            cron = CronStruct.init(startTime);
        } else {
            String cronExp = (String) this.getModel().getValue("plan");
            if (StringUtils.isNotEmpty(cronExp)) {
                cron = CronStruct.parse(cronExp);
            }
        }
        cron.setMinutes(String.valueOf(startTime.get(Calendar.MINUTE)));
        return cron;
    }

    /**
     * 获取后五次执行时间
     */
    private List<String> computeFireTimes(String cronExp, Date startDate) {
        // Formats each of up to five fire times after startDate as "yyyy-MM-dd HH:mm:ss". Any
        // failure from the cron utility, such as an expression it rejects, is rethrown as a
        // KDBizException whose message ends with the cause's message.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            List<Date> dates = CronTriggerUtils.computeFireTimes(cronExp, startDate, 5);
            List<String> result = Lists.newArrayListWithExpectedSize(5);
            for (Date date : dates) {
                result.add(dateFormat.format(date));
            }
            return result;
        } catch (Exception exception) {
            throw new KDBizException(exception, PHMErrorCode.bizException,
                    ResManager.loadKDString("设置Cron表达式失败: ", "ScheduleTemplatePlugin_1", "mmc-phm-formplugin") + exception.getMessage());
        }
    }

    private void adjustByRepeatMode() {
        String repeatMode = (String) this.getModel().getValue("repeatmode");
        IFormView formView = this.getView();
        // Hides all four mode panels and re-enables the cycle count first, so each case only has
        // to turn on what its own mode needs.
        formView.setVisible(Boolean.FALSE, "flexpweek", "flexpworday", "flexpmonths", "flexphour");
        formView.setEnable(Boolean.TRUE, "cyclenum");
        // "n" locks the cycle count. "mi" and "d" show the hour boxes, and "h" keeps them hidden.
        // "w" shows the weekdays, "m" the day-of-month panel and "y" the months. "w" and "y" also
        // force the count to 1 and lock it. Unknown codes get only the reset above.
        switch (repeatMode) {
            case "n":
                formView.setEnable(Boolean.FALSE, "cyclenum");
                break;
            case "mi":
            case "d":
                formView.setVisible(Boolean.TRUE, "flexphour");
                break;
            case "h":
                formView.setVisible(Boolean.FALSE, "flexphour");
                break;
            case "w":
                formView.setVisible(Boolean.TRUE, "flexpweek", "flexphour");
                this.getModel().setValue("cyclenum", 1);
                formView.setEnable(Boolean.FALSE, "cyclenum");
                break;
            case "m":
                formView.setVisible(Boolean.TRUE, "flexpworday", "flexphour");
                break;
            case "y":
                formView.setVisible(Boolean.TRUE, "flexpmonths", "flexphour");
                this.getModel().setValue("cyclenum", 1);
                formView.setEnable(Boolean.FALSE, "cyclenum");
                break;
            default:
        }
    }

    /**
     * 根据cron表达式回显页面的小时复选框和最后一日设定
     */
    private void adjustByCron() {
        // In non-repeating mode the saved plan is ignored and a cron is rebuilt from the start
        // time, so the boxes reflect that time.
        String repeatMode = (String) this.getModel().getValue("repeatmode");
        String cron = (String) this.getModel().getValue("plan");
        if (RepeatMode.NONE.getValue().equals(repeatMode)) {
            Calendar startTime = getStartTime();
            CronStruct cronExpr = getCronStruct(startTime, RepeatMode.forValue(repeatMode));
            cron = cronExpr.toString();
        }
        if (StringUtils.isBlank(cron)) {
            return;
        }

        // Fields are split on spaces. Index 2 holds the hour and index 3 the day of month, and a
        // value with fewer than six fields leaves the boxes untouched.
        String[] crons = cron.split(" ");
        if (crons.length < 6) {
            return;
        }

        String hourCron = crons[2];
        String dayCron = crons[3];
        // Hour mode stores its hours as a step such as "0/3", so its boxes are left alone. In
        // other modes all 24 boxes are cleared before the listed hours are ticked.
        if (StringUtils.isNotBlank(hourCron) && !StringUtils.equalsIgnoreCase("h", repeatMode)) {
            Stream.iterate(0, x -> x += 1)
                    .limit(24)
                    .forEachOrdered(h -> {
                        // Box names are zero-padded to two digits, e.g. hour 7 maps to "ckhour_07"
                        // and hour 17 maps to "ckhour_17".
                        String hour = h < 10 ? "ckhour_0" + h : "ckhour_" + h;
                        this.getModel().setValue(hour, "0");
                    });
            if (!StringUtils.equals("*", hourCron)) {
                String[] hours = hourCron.split(",");
                Arrays.stream(hours).forEach(x -> {
                    // Only plain hours of a comma list such as "8,17" have a box; a step like
                    // "0/2" has none and is skipped, as are "*" above and hour mode.
                    if (!x.matches("\\d+")) {
                        return;
                    }
                    String hour = Integer.parseInt(x) < 10 ? "ckhour_0" + x : "ckhour_" + x;
                    this.getModel().setValue(hour, "1");
                });
            }
        }
        // A day field of "L" ticks the last-day box and clears every date box, matching
        // setCronByMonthDay, which ignores the date boxes while last-day is ticked.
        if (StringUtils.isNotBlank(dayCron) && StringUtils.equals("L", dayCron)) {
            this.getModel().setValue("cklastday", "1");
            ScheduleConsts.CKDATE.forEach(x -> this.getModel().setValue(x, "0"));
        }
    }

    private String genDesc() {// NOSONAR
        // A count of zero or less returns an empty description and leaves "plan" as it was.
        int cycleNum = (Integer) this.getModel().getValue("cyclenum");
        if (cycleNum <= 0) {
            return "";
        }
        String repeatMode = (String) this.getModel().getValue("repeatmode");
        RepeatMode repeatModeEnum = RepeatMode.forValue(repeatMode);
        Calendar startTime = getStartTime();
        CronStruct cron = getCronStruct(startTime, repeatModeEnum);

        // The text is built in the CronStruct's own buffer, which the repeatBy helpers also append
        // to, so the order of the calls below sets the order of the text.
        StringBuilder descBuf = cron.getDescBuf();
        descBuf.append(ResManager.loadKDString("事件将于", "ScheduleTemplatePlugin_2", "mmc-phm-formplugin"));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startTimeStr = dateFormat.format(startTime.getTime());
        descBuf.append(startTimeStr).append(ResManager.loadKDString("起，", "ScheduleTemplatePlugin_3", "mmc-phm-formplugin"));
        switch (repeatModeEnum) {
            case NONE:
                // Non-repeating mode discards the start-time prefix and keeps the cron exactly as
                // getCronStruct built it.
                descBuf.setLength(0);
                descBuf.append(ResManager.loadKDString("事件不重复", "ScheduleTemplatePlugin_4", "mmc-phm-formplugin"));
                break;
            case MINUTE:
                // The hour boxes are read before the minutes are set, and with no box ticked the
                // hours become "*". A count of 15 makes the minutes "0/15", and a count of 1 makes
                // them "*".
                repeatByHour(cron, repeatMode);
                descBuf.append('每').append(cycleNum).append(ResManager.loadKDString("分钟重复。 ", "ScheduleTemplatePlugin_5", "mmc-phm-formplugin"));
                if (cycleNum > 1) {
                    cron.setMinutes("0/" + cycleNum);
                } else {
                    cron.setMinutes("*");
                }
                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);
                break;
            case HOUR:
                // Counts above 23 are capped and written back with an error notice, e.g. 30
                // becomes 23 and the hours become "0/23". Hour boxes are not read in this mode.
                if (cycleNum > 23) {
                    cycleNum = 23;
                    this.getModel().setValue("cyclenum", 23);
                    this.getView().showErrorNotification(ResManager.loadKDString("最多只能每23小时重复", "ScheduleTemplatePlugin_6", "mmc-phm-formplugin"));
                }
                String hours = "0/" + cycleNum;
                cron.setHours(hours);
                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);
                descBuf.append('每').append(cycleNum).append(ResManager.loadKDString("小时重复。 ", "ScheduleTemplatePlugin_7", "mmc-phm-formplugin"));
                break;
            case DAY:
                descBuf.append('每').append(cycleNum).append('天');
                // A count above 1 steps from the start day, e.g. a start on the 10th with count 3
                // gives day "10/3"; a count of 1 gives "*".
                if (cycleNum > 1) {
                    String day = String.valueOf(startTime.get(Calendar.DAY_OF_MONTH));
                    cron.setDayOfMonth(day + "/" + cycleNum);
                } else {
                    cron.setDayOfMonth("*");
                }
                repeatByHour(cron, repeatMode);
                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);
                descBuf.append(ResManager.loadKDString("重复。 ", "ScheduleTemplatePlugin_8", "mmc-phm-formplugin"));
                break;
            case WEEK:
                descBuf.append('每').append(cycleNum).append('周');
                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setYear(null);
                // Weekdays are appended before the hours, so the text names the days first and
                // then the times.
                repeatByWeek(cron);
                repeatByHour(cron, repeatMode);
                descBuf.append(ResManager.loadKDString("重复。 ", "ScheduleTemplatePlugin_8", "mmc-phm-formplugin"));
                break;
            case MONTH:
                descBuf.append('每').append(cycleNum).append('月');
                if (cycleNum > 1) {
                    // Calendar months are zero-based, hence the +1: a March start with count 2
                    // gives month "3/2". The day part then comes from repeatByMonthDay.
                    String month = String.valueOf(startTime.get(Calendar.MONTH) + 1);
                    cron.setMonth(month + "/" + cycleNum);
                } else {
                    cron.setMonth("*");
                }
                cron.setYear(null);
                repeatByMonthDay(cron);
                repeatByHour(cron, repeatMode);
                descBuf.append(ResManager.loadKDString("重复。 ", "ScheduleTemplatePlugin_8", "mmc-phm-formplugin"));
                break;
            case YEAR:
                descBuf.append('每').append(cycleNum).append('年');
                // The months come from the month boxes rather than from the count, which
                // adjustByRepeatMode fixes at 1 in this mode.
                cron.setYear(null);
                repeatByMonthly(cron);
                repeatByHour(cron, repeatMode);
                descBuf.append(ResManager.loadKDString("重复。 ", "ScheduleTemplatePlugin_8", "mmc-phm-formplugin"));
                break;
            default:
        }
        // The cron is written to "plan" in every mode, including non-repeating, before any fire
        // times are computed.
        this.getModel().setValue("plan", cron.toString());
        if (!StringUtils.equals("n", repeatMode)) {
            descBuf.append('\n').append(ResManager.loadKDString("预计最近五次执行时间：", "ScheduleTemplatePlugin_9", "mmc-phm-formplugin")).append('\n');
            // Fire times are counted from the start time itself, not from the current time.
            List<String> times = computeFireTimes(cron.toString(), startTime.getTime());
            for (String time : times) {
                descBuf.append(time).append('，').append('\n');
            }
            // delete last comma
            descBuf.delete(descBuf.length() - 2, descBuf.length());
        }
        return descBuf.toString();
    }

    /**
     * Collects the ticked hour boxes 0–23 into a comma list, e.g. boxes 8 and 17 give "8,17", and
     * builds a text listing those hours with the final character of the last entry dropped. With
     * nothing ticked, minute mode uses every hour, "*", and the other modes keep whatever hours
     * the CronStruct already held from initialization or the parsed plan.
     */
    private void repeatByHour(CronStruct cron, String repeatMode) {// NOSONAR
        IDataModel dataModel = this.getView().getModel();
        StringBuilder cronExp = new StringBuilder();
        StringBuilder cronDesc = new StringBuilder();
        Stream.iterate(0, x -> x += 1)
                .limit(24)
                .forEachOrdered(h -> {
                    String hour = h < 10 ? "ckhour_0" + h : "ckhour_" + h;
                    // The cast requires each hour box to hold a non-null Boolean.
                    boolean checked = (boolean) dataModel.getValue(hour);
                    if (checked) {
                        cronExp.append(h).append(',');
                        // 24小时制
                        cronDesc.append(h).append(ResManager.loadKDString("时，", "ScheduleTemplatePlugin_10", "mmc-phm-formplugin"));
                    }
                });
        String cronExpStr;
        if (cronExp.length() > 0) {
            cronExpStr = cronExp.substring(0, cronExp.length() - 1);
        } else if ("mi".equals(repeatMode)) {
            cronExpStr = "*";
        } else {
            cronExpStr = cron.getHours();
        }
        if (cronDesc.length() > 0) {
            cron.getDescBuf().append(cronDesc.substring(0, cronDesc.length() - 1));
        }
        cron.setHours(cronExpStr);
    }

    /**
     * Month boxes and MonthEnum values are matched by index, so CKMONTH has to list its fields in
     * MonthEnum's order. Ticking two boxes gives those two enum values joined by a comma. With no
     * box ticked, the start month, made 1-based, is used.
     */
    private void repeatByMonthly(CronStruct cron) {
        IDataModel dataModel = this.getModel();
        String conStr = ResManager.loadKDString("的", "ScheduleTemplatePlugin_11", "mmc-phm-formplugin");
        StringBuilder months = new StringBuilder();
        StringBuilder descBuf = cron.getDescBuf();
        MonthEnum[] values = MonthEnum.values();
        for (int i = 0; i < ScheduleConsts.CKMONTH.size(); i++) {
            if ((boolean) dataModel.getValue(ScheduleConsts.CKMONTH.get(i))) {
                descBuf.append(conStr).append(values[i].getName());
                conStr = ",";
                months.append(values[i].getValue()).append(',');
            }
        }
        if (months.length() == 0) {
            months.append(this.getStartTime().get(Calendar.MONTH) + 1);
        } else {
            String substring = months.substring(0, months.length() - 1);
            months.setLength(0);
            months.append(substring);
        }
        cron.setMonth(months.toString());

        // 如果勾选了按周，则按第几个星期几设定
        if ((boolean) dataModel.getValue("ckbyweek")) {
            repeatByNoWeek(cron);
        }
    }

    private void repeatByMonthDay(CronStruct cron) {
        IDataModel dataModel = this.getModel();
        // The tab choice decides the day rule: "d" uses the date boxes, "w" uses the ordinal and
        // weekday, and any other value leaves the day fields as built.
        String byDayOrWeek = (String) dataModel.getValue("combdorw");
        if (StringUtils.equals(byDayOrWeek, "d")) {
            setCronByMonthDay(cron);
        } else if (StringUtils.equals(byDayOrWeek, "w")) {
            repeatByNoWeek(cron);
        }
    }

    /**
     * Builds the day of month from the boxes. The last-day box wins over the date boxes and gives
     * "L", while ticking dates 1 and 15 gives "1,15". With nothing ticked, the existing day field
     * is reused, or the start day if that field is blank.
     */
    private void setCronByMonthDay(CronStruct cron) {// NOSONAR
        StringBuilder days = new StringBuilder();
        char conStr = '的';
        if ((boolean) this.getModel().getValue("cklastday")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("最后一日", "ScheduleTemplatePlugin_12", "mmc-phm-formplugin"));
            days.append('L').append(',');
        } else {
            for (int i = 0; i < ScheduleConsts.CKDATE.size(); i++) {
                if ((boolean) this.getModel().getValue(ScheduleConsts.CKDATE.get(i))) {
                    cron.getDescBuf().append(conStr).append(i + 1).append('日');
                    conStr = ',';
                    days.append(i + 1).append(',');
                }
            }
        }
        if (days.length() == 0) {
            if (StringUtils.isBlank(cron.getDayOfMonth())) {
                days.append(this.getStartTime().get(Calendar.DAY_OF_MONTH));
            } else {
                days.append(cron.getDayOfMonth());
            }
        } else {
            String subString = days.substring(0, days.length() - 1);
            days.setLength(0);
            days.append(subString);
        }
        cron.setDayOfMonth(days.toString());
        // Sets the weekday to "?" so that only one of the two day fields carries a rule; if the
        // reused day field is itself "?", the weekday is left as it was.
        if (!StringUtils.equals("?", days.toString())) {
            cron.setDayOfWeek("?");
        }
    }

    /**
     * Changes nothing, not even the description, unless both an ordinal and a weekday are chosen.
     */
    private void repeatByNoWeek(CronStruct cron) {
        IDataModel dataModel = this.getModel();
        // 序号和星期都是字符型的取值
        String no = (String) dataModel.getValue("comno");
        String noWeek = (String) dataModel.getValue("comweek");
        if (no == null || noWeek == null) {
            return;
        }
        StringBuilder descBuf = cron.getDescBuf();
        setDescByNoWeek(no, noWeek, descBuf);
        setPlanByNoWeek(cron, no, noWeek);
    }

    /**
     * Codes are compared as strings, and for the single-character codes used here inWeek is true
     * for "1" to "5". Weekday codes "1"–"7" become "code#no", e.g. weekday "2" with ordinal "3"
     * gives "2#3", or "codeL" for the last one, e.g. "6L".
     */
    private void setPlanByNoWeek(CronStruct cron, String no, String noWeek) {
        // 序号为第 1-5 个
        boolean inWeek = no.compareTo("1") >= 0 && no.compareTo("5") <= 0;
        // 从星期日到星期六
        if (noWeek.compareTo("1") >= 0 && noWeek.compareTo("8") < 0) {
            // 第 1-5 个星期几
            if (inWeek) {
                cron.setDayOfWeek(noWeek + "#" + no);
            } else if (no.equals("L")) {
                cron.setDayOfWeek(noWeek + "L");
            }
            cron.setDayOfMonth("?");
            // 自然日
        } else if (StringUtils.equals(noWeek, "8")) {
            // 第1-5个自然日
            if (inWeek) {
                // Code "8" takes the ordinal as a plain date, so ordinal "3" gives day of month
                // "3".
                cron.setDayOfMonth(no);
            } else if (no.equals("L")) {
                // "L" is the cron's last day of the month.
                cron.setDayOfMonth("L");
            }
            cron.setDayOfWeek("?");
            // 工作日
        } else if (noWeek.equals("9")) {
            // 第2-5个工作日
            if (inWeek && !no.equals("1")) {
                // A cron has no Nth workday, so these stay weekday code no+1 with #no, e.g. no "2"
                // gives "3#2".
                String workday = String.valueOf(Integer.parseInt(no) + 1);
                cron.setDayOfWeek(workday + "#" + no);
                cron.setDayOfMonth("?");
            } else if (inWeek || no.equals("L")) {
                // 第一个、最后一个工作日：离1号、月末最近的工作日，不跨月
                cron.setDayOfMonth(inWeek ? "1W" : "LW");
                cron.setDayOfWeek("?");
            }
        }
    }

    /**
     * Appends the ordinal word and then the weekday word; unknown codes add nothing. Weekday codes
     * count from Sunday as "1", the same numbering as Calendar.DAY_OF_WEEK.
     */
    private void setDescByNoWeek(String no, String noWeek, StringBuilder descBuf) {
        switch (no) {
            case "1":
                descBuf.append(ResManager.loadKDString("第一个", "ScheduleTemplatePlugin_13", "mmc-phm-formplugin"));
                break;
            case "2":
                descBuf.append(ResManager.loadKDString("第二个", "ScheduleTemplatePlugin_14", "mmc-phm-formplugin"));
                break;
            case "3":
                descBuf.append(ResManager.loadKDString("第三个", "ScheduleTemplatePlugin_15", "mmc-phm-formplugin"));
                break;
            case "4":
                descBuf.append(ResManager.loadKDString("第四个", "ScheduleTemplatePlugin_16", "mmc-phm-formplugin"));
                break;
            case "5":
                descBuf.append(ResManager.loadKDString("第五个", "ScheduleTemplatePlugin_17", "mmc-phm-formplugin"));
                break;
            case "L":
                descBuf.append(ResManager.loadKDString("最后一个", "ScheduleTemplatePlugin_18", "mmc-phm-formplugin"));
                break;
            default:
        }

        switch (noWeek) {
            case "1":
                descBuf.append(ResManager.loadKDString("星期日", "ScheduleTemplatePlugin_19", "mmc-phm-formplugin"));
                break;
            case "2":
                descBuf.append(ResManager.loadKDString("星期一", "ScheduleTemplatePlugin_20", "mmc-phm-formplugin"));
                break;
            case "3":
                descBuf.append(ResManager.loadKDString("星期二", "ScheduleTemplatePlugin_21", "mmc-phm-formplugin"));
                break;
            case "4":
                descBuf.append(ResManager.loadKDString("星期三", "ScheduleTemplatePlugin_22", "mmc-phm-formplugin"));
                break;
            case "5":
                descBuf.append(ResManager.loadKDString("星期四", "ScheduleTemplatePlugin_23", "mmc-phm-formplugin"));
                break;
            case "6":
                descBuf.append(ResManager.loadKDString("星期五", "ScheduleTemplatePlugin_24", "mmc-phm-formplugin"));
                break;
            case "7":
                descBuf.append(ResManager.loadKDString("星期六", "ScheduleTemplatePlugin_25", "mmc-phm-formplugin"));
                break;
            case "8":
                descBuf.append(ResManager.loadKDString("自然日", "ScheduleTemplatePlugin_26", "mmc-phm-formplugin"));
                break;
            case "9":
                descBuf.append(ResManager.loadKDString("工作日", "ScheduleTemplatePlugin_27", "mmc-phm-formplugin"));
                break;
            default:
        }
    }

    /**
     * Ticked weekday boxes map by index to WeekEnum values, so CKWEEK has to keep WeekEnum's
     * order. With none ticked, the start day's Calendar.DAY_OF_WEEK is used, where Sunday is 1.
     * The day of month is set to "?" because the weekday field carries the rule.
     */
    private void repeatByWeek(CronStruct cron) {
        IDataModel dataModel = this.getModel();
        String conStr = ResManager.loadKDString("的", "ScheduleTemplatePlugin_11", "mmc-phm-formplugin");
        StringBuilder descBuf = cron.getDescBuf();
        StringBuilder weekDays = new StringBuilder();
        WeekEnum[] values = WeekEnum.values();
        for (int i = 0; i < ScheduleConsts.CKWEEK.size(); i++) {
            if ((boolean) dataModel.getValue(ScheduleConsts.CKWEEK.get(i))) {
                descBuf.append(conStr).append(values[i].getName());
                conStr = ",";
                weekDays.append(values[i].getValue()).append(',');
            }
        }
        if (weekDays.length() == 0) {
            weekDays.append(getStartTime().get(Calendar.DAY_OF_WEEK));
        } else {
            String subString = weekDays.substring(0, weekDays.length() - 1);
            weekDays.setLength(0);
            weekDays.append(subString);
        }
        cron.setDayOfMonth("?");
        cron.setDayOfWeek(weekDays.toString());
    }

    /**
     * Returns the "validated_time" start as a Calendar. When that field is empty, the current time
     * is used and also written back to the model, so later reads of the field get the same start.
     */
    private Calendar getStartTime() {
        Date startTime = (Date) this.getModel().getValue("validated_time");
        Calendar crStartTime = Calendar.getInstance();
        if (startTime != null) {
            crStartTime.setTimeInMillis(startTime.getTime());
        } else {
            this.getModel().setValue("validated_time", crStartTime.getTime());
        }
        return crStartTime;
    }
}
