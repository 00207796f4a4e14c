/*
 * Keeps a model run plan form's Quartz cron expression (field plan) and its readable summary
 * (txtdesc) in step with the repeat mode, cycle count and the hour, day, weekday and month
 * checkboxes. It also marks each entry row's business model as effective or not from that model's
 * start and end dates. It limits the business model picker to models that have no schedule plan
 * and are not already in the entry. A field edit reaches propertyChanged, which relays out the
 * panels, then genDesc. genDesc starts from a CronStruct (built from the start time on a new bill,
 * or parsed from the stored plan otherwise) and lets the repeatBy* helpers overwrite its fields
 * for the current mode. It then writes plan and appends the next fire time that Quartz computes.
 * When an existing bill is opened, afterBindData works the other way: it restores the checkboxes
 * and paired fields from the stored values before rebuilding the summary.
 */
package kd.mmc.phm.formplugin.bizmodel;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.phm.common.CronStruct;
import kd.mmc.phm.common.basemanager.MonthEnum;
import kd.mmc.phm.common.basemanager.ScheduleConsts;
import kd.mmc.phm.common.basemanager.WeekEnum;

import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * 模型运行计划编辑插件
 */
public class ModelRunPlanEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final CronParser CRON_PARSER = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
    private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String PROP_BIZMODEL = "bizmodel";
    private static final String PROP_EFFECTIVESTATUS = "effectivestatus";
    private static final String PROP_ENTRYENTITY = "entryentity";

    /**
     * Registers this plugin as the F7 listener for the bizmodel field, so beforeF7Select filters
     * the picker. Switching tabs records in combdorw which tab is active: "d" for the date page
     * and "w" for the week page. repeatByMonthDay later reads combdorw to pick calendar days or an
     * nth weekday. Other tab keys leave combdorw unchanged.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit model = this.getControl(PROP_BIZMODEL);
        model.addBeforeF7SelectListener(this);
        Tab tab = getControl("tabap");
        tab.addTabSelectListener(tabSelectEvent -> {
            String key = tabSelectEvent.getTabKey();
            if (StringUtils.equals("tabdatepage", key)) {
                this.getModel().setValue("combdorw", "d");
            } else if (StringUtils.equals("tabweekpage", key)) {
                this.getModel().setValue("combdorw", "w");
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A brand-new bill has no stored plan to restore, so only opened bills are rebuilt here.
        // The dirty flag is reset in both cases.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (!status.equals(OperationStatus.ADDNEW)) {
            init();
            adjustByRepeatMode();
            Object comNo = this.getModel().getValue("comno");
            Object comWeek = this.getModel().getValue("comweek");
            Tab tab = this.getControl("tabap");
            String comBdOrw = (String) this.getModel().getValue("combdorw");
            // Reopens the week tab when the stored plan was built from an nth weekday, so the
            // visible tab matches combdorw.
            if (StringUtils.equals(comBdOrw, "w")) {
                tab.activeTab("tabweekpage");
            }
            String repeatMode = (String) getModel().getValue("repeatmode");
            // comno and comweek hold the single stored ordinal and weekday. They are copied into
            // the pair that the mode's panel shows: the byweek pair for monthly plans, and the
            // bymonth pair (made visible first) for yearly plans.
            if (StringUtils.equals(repeatMode, "m")) {
                this.getModel().setValue("comnobyweek", comNo);
                this.getModel().setValue("comweekbyweek", comWeek);
            } else if (StringUtils.equals(repeatMode, "y")) {
                getView().setVisible(Boolean.TRUE, new String[]{"comnobymonth", "comweekbymonth"});
                this.getModel().setValue("comnobymonth", comNo);
                this.getModel().setValue("comweekbymonth", comWeek);
            }
            // adjustByCron has to run before genDesc, because genDesc reads the hour and last-day
            // boxes that it restores.
            adjustByCron();
            getModel().setValue("txtdesc", genDesc());
        }
        // The loading steps above set many values through the model. Clearing the flag keeps an
        // untouched bill from counting as edited.
        getModel().setDataChanged(false);
    }

    /**
     * Recomputes the effective-status text for every entry row from the linked model's startdate
     * and enddate. A row with no model gets the not-effective text.
     */
    private void init() {
        DynamicObject entity = getModel().getDataEntity();
        DynamicObjectCollection rows = entity.getDynamicObjectCollection(PROP_ENTRYENTITY);
        for (DynamicObject row : rows) {
            if (row != null) {
                DynamicObject obj = row.getDynamicObject(PROP_BIZMODEL);
                String value = obj != null && effectiveCheck(obj.get("startdate"), obj.get("enddate")) ?
                        ResManager.loadKDString("已生效", "ModelRunPlanEditPlugin_0", "mmc-phm-formplugin")
                        : ResManager.loadKDString("未生效", "ModelRunPlanEditPlugin_1", "mmc-phm-formplugin");
                row.set(PROP_EFFECTIVESTATUS, value);
            }
        }
        // The rows are changed directly on the data entity rather than through the model, so the
        // grid is refreshed here to show the new status.
        getView().updateView(PROP_ENTRYENTITY);
    }


    /**
     * Restores the hour checkboxes and the last-day box from the stored Quartz expression. Its
     * space-separated fields are seconds, minutes, hours, day of month, month, day of week and an
     * optional year. An expression with fewer than six fields is ignored.
     */
    private void adjustByCron() {
        String repeatMode = (String) this.getModel().getValue("repeatmode");
        String cron = (String) this.getModel().getValue("plan");
        if (!StringUtils.isBlank(cron)) {
            String[] crons = cron.split(" ");
            if (crons.length < 6) {
                return;
            }
            String hourCron = crons[2];
            String dayCron = crons[3];
            // Hourly mode builds its hours as "0/N" and has no hour boxes, so the boxes are only
            // restored for the other modes. All 24 boxes are cleared before ticking, so a box that
            // is no longer listed does not stay set.
            if (StringUtils.isNotBlank(hourCron) && !StringUtils.equalsIgnoreCase("h", repeatMode)) {
                Stream.iterate(0, (x) -> x + 1).limit(24L).forEachOrdered((h) -> {
                    // 清空原有数据后再重置
                    String hour = h < 10 ? "ckhour_0" + h : "ckhour_" + h;
                    this.getModel().setValue(hour, "0");
                });
                // "*" means every hour and ticks nothing. For example, hours "8,14" set ckhour_08
                // and ckhour_14 to "1".
                if (!StringUtils.equals("*", hourCron)) {
                    String[] hours = hourCron.split(",");
                    Arrays.stream(hours).forEach(x -> {
                        // Only plain integer items have a box; a range or step such as "1-3" or
                        // "0/2" is skipped.
                        if (!x.matches("\\d+")) {
                            return;
                        }
                        String hour = Integer.parseInt(x) < 10 ? "ckhour_0" + x : "ckhour_" + x;
                        this.getModel().setValue(hour, "1");
                    });
                }
            }
            if (StringUtils.isNotBlank(dayCron)) {
                // 按月
                if (StringUtils.equals("L", dayCron)) {
                    this.getModel().setValue("cklastday", "1");
                    ScheduleConsts.CKDATE.forEach(x -> {
                        this.getModel().setValue(x, "0");
                    });
                }
            }
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the change set is handled. It refreshes the effective status of
        // that row alone, using the same rule as init.
        if (StringUtils.equals(PROP_BIZMODEL, name)) {
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject model = (DynamicObject) this.getModel().getValue(PROP_BIZMODEL, changeData.getRowIndex());
            Object stDate = model == null ? null : model.get("startdate");
            Object edDate = model == null ? null : model.get("enddate");
            String value = model != null && effectiveCheck(stDate, edDate) ?
                    ResManager.loadKDString("已生效", "ModelRunPlanEditPlugin_0", "mmc-phm-formplugin") : ResManager.loadKDString("未生效", "ModelRunPlanEditPlugin_1", "mmc-phm-formplugin");
            this.getModel().setValue(PROP_EFFECTIVESTATUS, value, changeData.getRowIndex());
        } else if (!StringUtils.equals("txtdesc", name) && !StringUtils.equals("plan", name) && !StringUtils.equals(PROP_EFFECTIVESTATUS, name) && !StringUtils.equals("useorg", name)) {
            // Whichever half of a pair changed, both replacements point at the same pair. For
            // "comweekbymonth", replacing comweek with comno gives "comnobymonth", and replacing
            // comno with comweek leaves the name unchanged. So comno and comweek always come from
            // one pair.
            if (name.startsWith("comnoby") || name.startsWith("comweekby")) {
                this.getModel().setValue("comno", this.getModel().getValue(name.replace("comweek", "comno")));
                this.getModel().setValue("comweek", this.getModel().getValue(name.replace("comno", "comweek")));
                String comNo = (String) this.getModel().getValue("comno");
                String comWeek = (String) this.getModel().getValue("comweek");
                // In yearly mode, ckbyweek turns on only when both the ordinal and the weekday are
                // chosen. repeatByMonthly uses ckbyweek to decide whether to add an nth-weekday
                // rule.
                if (name.endsWith("bymonth")) {
                    this.getModel().setValue("ckbyweek", StringUtils.isNotBlank(comNo) && StringUtils.isNotBlank(comWeek));
                }
            }
            if (StringUtils.equals("repeatmode", name)) {
                adjustByRepeatMode();
            }
            adjustByMonth(name);
            getModel().setValue("txtdesc", genDesc());
        }
    }

    /**
     * Missing bounds are open. No dates counts as effective, a start alone needs start <= now, an
     * end alone needs now <= end, and both need start <= now <= end. Non-null values must be
     * Dates.
     */
    private boolean effectiveCheck(Object startDate, Object endDate) {
        if (endDate == null && startDate == null) {
            return true;
        } else {
            if (endDate == null) {
                return this.diff((Date) startDate, new Date());
            } else if (startDate == null) {
                return this.diff(new Date(), (Date) endDate);
            } else {
                return this.diff((Date) startDate, new Date()) && this.diff(new Date(), (Date) endDate);
            }
        }
    }

    /**
     * True when dt1 is not later than dt2. Equal instants count as in range, so a model whose
     * start is exactly now is effective.
     */
    private boolean diff(Date dt1, Date dt2) {
        Long diff = dt2.getTime() - dt1.getTime();
        return diff >= 0L;
    }


    /**
     * Runs only when the changed field is one of the month checkboxes. The ordinal and weekday
     * selectors for yearly plans are shown while at least one month is ticked and hidden once none
     * are.
     */
    private void adjustByMonth(String name) {
        boolean isMonth = false;
        for (String propMonth : ScheduleConsts.CKMONTH) {
            if (StringUtils.equals(propMonth, name)) {
                isMonth = true;
                break;
            }
        }
        if (isMonth) {
            boolean changeMonth = false;
            for (String month : ScheduleConsts.CKMONTH) {
                boolean selected = (boolean) getModel().getValue(month);
                if (selected) {
                    changeMonth = true;
                    break;
                }
            }
            getView().setVisible(changeMonth, "comnobymonth");
            getView().setVisible(changeMonth, "comweekbymonth");
        }
    }

    /**
     * Returns an empty description, and leaves plan untouched, when cyclenum is zero or negative.
     * Otherwise it rebuilds the cron for the current repeat mode, stores it in plan, and returns a
     * text of start time, cadence and next fire time. Every call also rewrites plan, and may
     * rewrite cyclenum and validated_time.
     */
    private String genDesc() {
        int cycleNum = (int) this.getModel().getValue("cyclenum");
        if (cycleNum <= 0) {
            return "";
        }
        Calendar startTime = getStartTime();
        CronStruct cron = getCronStruct(startTime);
        StringBuilder descBuf = cron.getDescBuf();
        String repeatMode = (String) this.getModel().getValue("repeatmode");
        descBuf.append(ResManager.loadKDString("事件将于", "ModelRunPlanEditPlugin_2", "mmc-phm-formplugin"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startTimeStr = sdf.format(startTime.getTime());
        descBuf.append(startTimeStr).append(ResManager.loadKDString("起，", "ModelRunPlanEditPlugin_3", "mmc-phm-formplugin"));

        switch (repeatMode) {
            case "n":
                // A non-repeating plan discards the start-time prefix and any text that the
                // CronStruct already held. Its cron is stored as initialised or parsed, and no
                // next fire time is added.
                descBuf.setLength(0);
                descBuf.append(ResManager.loadKDString("事件不重复。 ", "ModelRunPlanEditPlugin_4", "mmc-phm-formplugin"));
                break;
            case "h":
                // Quartz hour steps stay inside a day, so a step above 23 would fire only at hour
                // 0. The value is capped and written back, and the user is told. For example, 6
                // with a start of 09:15 gives hours "0/6" and minutes "15", firing at 00:15,
                // 06:15, 12:15 and 18:15.
                if (cycleNum > 23) {
                    cycleNum = 23;
                    this.getModel().setValue("cyclenum", 23);
                    this.getView().showErrorNotification(ResManager.loadKDString("最多只能每23小时重复", "ModelRunPlanEditPlugin_6", "mmc-phm-formplugin"));
                }
                String hours = "0/" + cycleNum;
                cron.setHours(hours);
                cron.setMinutes(String.valueOf(startTime.get(Calendar.MINUTE)));
                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);
                descBuf.append('每').append(cycleNum).append(ResManager.loadKDString("小时重复。 ", "ModelRunPlanEditPlugin_7", "mmc-phm-formplugin"));
                break;
            case "mi":
                // Hours come from the hour boxes, or "*" when none are ticked. repeatByHour also
                // appends the chosen hours to the text before the every-N-minutes phrase. A step
                // of 15 gives minutes "0/15", firing at :00, :15, :30 and :45.
                repeatByHour(cron, repeatMode);
                descBuf.append('每').append(cycleNum).append(ResManager.loadKDString("分钟重复。 ", "ModelRunPlanEditPlugin_5", "mmc-phm-formplugin"));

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
            case "d":
                descBuf.append('每').append(cycleNum).append('天');
                if (cycleNum > 1) {
                    // Calendar field 5 is DAY_OF_MONTH. A start on the 5th with a cycle of 3 gives
                    // "5/3", which fires on days 5, 8, 11 and so on of the month. A cycle of 1
                    // fires every day.
                    String day = String.valueOf(startTime.get(5));

                    cron.setDayOfMonth(day + "/" + cycleNum);
                } else {
                    cron.setDayOfMonth("*");
                }
                repeatByHour(cron, repeatMode);
                cron.setMinutes(String.valueOf(startTime.get(Calendar.MINUTE)));
                cron.setMonth("*");
                cron.setDayOfWeek("?");
                cron.setYear(null);
                descBuf.append(ResManager.loadKDString("重复。 ", "ModelRunPlanEditPlugin_8", "mmc-phm-formplugin"));
                break;
            case "w":
                // Weekly mode has cyclenum forced to 1 by adjustByRepeatMode, so the weekday boxes
                // alone set the cadence. repeatByWeek sets day of month to "?", which overrides
                // the "*" set just above.
                descBuf.append('每').append(cycleNum).append('周');
                cron.setDayOfMonth("*");
                cron.setMonth("*");
                cron.setYear(null);
                repeatByWeek(cron);
                repeatByHour(cron, repeatMode);
                descBuf.append(ResManager.loadKDString("重复。 ", "ModelRunPlanEditPlugin_8", "mmc-phm-formplugin"));
                break;
            case "m":
                descBuf.append('每').append(cycleNum).append('月');
                if (cycleNum > 1) {
                    // Calendar field 2 is the zero-based MONTH, hence the +1. A start in March
                    // with a cycle of 2 gives "3/2": March, May, July and so on.
                    String month = String.valueOf(startTime.get(2) + 1);
                    cron.setMonth(month + "/" + cycleNum);
                } else {
                    cron.setMonth("*");
                }
                cron.setYear(null);
                repeatByMonthDay(cron);
                repeatByHour(cron, repeatMode);
                descBuf.append(ResManager.loadKDString("重复。 ", "ModelRunPlanEditPlugin_8", "mmc-phm-formplugin"));
                break;
            case "y":
                descBuf.append('每').append(cycleNum).append('年');
                cron.setYear(null);
                // Months come from the month boxes (or the start month). An nth-weekday rule is
                // added only when ckbyweek is set.
                repeatByMonthly(cron);
                repeatByHour(cron, repeatMode);
                descBuf.append(ResManager.loadKDString("重复。 ", "ModelRunPlanEditPlugin_8", "mmc-phm-formplugin"));
        }

        // The expression is stored before the fire time is computed. An unparsable expression then
        // stops the edit with a business error from computeFireTimes.
        this.getModel().setValue("plan", cron.toString());
        if (!StringUtils.equals("n", repeatMode)) {
            descBuf.append(ResManager.loadKDString("预计下一次执行时间：", "ModelRunPlanEditPlugin_9", "mmc-phm-formplugin"));
            descBuf.append(this.computeFireTimes(cron.toString(), startTime.getTime(), 1));
        }
        return descBuf.toString();
    }

    /**
     * On a new bill the structure is seeded from the start time. On an existing bill it is parsed
     * from the stored plan, so fields that no helper overwrites keep their stored values. A blank
     * plan falls back to an empty CronStruct.
     */
    private CronStruct getCronStruct(Calendar startTime) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        CronStruct cron = new CronStruct();
        if (status.equals(OperationStatus.ADDNEW)) {
            cron = CronStruct.init(startTime);
        } else {
            String cronExp = (String) this.getModel().getValue("plan");
            if (StringUtils.isNotEmpty(cronExp)) {
                cron = CronStruct.parse(cronExp);
            }
        }
        return cron;
    }

    /**
     * Builds a Quartz trigger from the expression and start date and returns the first fire time,
     * formatted, for the description. A parse failure becomes a KDBizException that carries the
     * parser's message.
     */
    private String computeFireTimes(String cronExp, Date startDate, Integer numTimes) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
            cronTriggerImpl.setCronExpression(cronExp);
            cronTriggerImpl.setStartTime(startDate);
            List<Date> dateList = TriggerUtils.computeFireTimes(cronTriggerImpl, null, numTimes);
            return dateFormat.format(dateList.get(0));
        } catch (ParseException e) {
            throw new KDBizException(e, new ErrorCode("",
                    ResManager.loadKDString("cron表达式设置错误，请修改：%s", "ModelRunPlanEditPlugin_10", "mmc-phm-formplugin")), e.getMessage());
        }
    }

    /**
     * Builds the hours field from the 24 ckhour_HH boxes in ascending order. Ticking 8 and 14
     * gives "8,14" and appends hour text for both, with the trailing separator dropped. With no
     * box ticked, minute mode fires every hour ("*"), while the other modes keep the hours already
     * in the CronStruct.
     */
    private void repeatByHour(CronStruct cron, String repeatMode) {
        IDataModel dataModel = this.getView().getModel();
        StringBuilder cronExp = new StringBuilder();
        StringBuilder cronDesc = new StringBuilder();
        Stream.iterate(0, (x) -> {
            return x + 1;
        }).limit(24L).forEachOrdered((h) -> {
            String hour = h < 10 ? "ckhour_0" + h : "ckhour_" + h;

            boolean checked = (boolean) dataModel.getValue(hour);
            if (checked) {
                cronExp.append(h).append(',');
                cronDesc.append(h).append(ResManager.loadKDString("时，", "ModelRunPlanEditPlugin_11", "mmc-phm-formplugin"));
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
     * Joins the ticked month boxes into the month field, with the descriptive text joined the same
     * way. MonthEnum.values() is indexed by the checkbox position, so both lists must be in the
     * same order. With nothing ticked, only the start month is used.
     */
    private void repeatByMonthly(CronStruct cron) {
        IDataModel dataModel = this.getModel();
        String conStr = ResManager.loadKDString("的", "ModelRunPlanEditPlugin_12", "mmc-phm-formplugin");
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
            months.append(this.getStartTime().get(2) + 1);

        } else {
            String substring = months.substring(0, months.length() - 1);
            months.setLength(0);
            months.append(substring);
        }
        cron.setMonth(months.toString());
        if ((boolean) dataModel.getValue("ckbyweek")) {
            this.repeatByNoWeek(cron);
        }
    }

    /**
     * combdorw picks the monthly rule: "d" uses specific calendar days and "w" uses an nth
     * weekday. Any other value leaves the day fields as they were.
     */
    private void repeatByMonthDay(CronStruct cron) {
        IDataModel dataModel = this.getModel();
        String byDayOrWeek = (String) dataModel.getValue("combdorw");
        if (StringUtils.equals(byDayOrWeek, "d")) {
            this.setCronByMonthDay(cron);
        } else if (StringUtils.equals(byDayOrWeek, "w")) {
            this.repeatByNoWeek(cron);
        }
    }

    /**
     * The last-day box takes priority over the date boxes and yields "L". Otherwise the ticked
     * boxes give their day numbers, where index 0 is day 1: ticking 1 and 15 gives "1,15". With
     * none ticked, the existing day of month is kept, or the start day is used if it is blank.
     */
    private void setCronByMonthDay(CronStruct cron) {
        StringBuilder days = new StringBuilder();

        char conStr = '的';
        if ((boolean) this.getModel().getValue("cklastday")) {
            cron.getDescBuf().append(conStr).append(ResManager.loadKDString("最后一日", "ModelRunPlanEditPlugin_13", "mmc-phm-formplugin"));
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
                days.append(this.getStartTime().get(5));
            } else {
                days.append(cron.getDayOfMonth());
            }
        } else {
            String subString = days.substring(0, days.length() - 1);
            days.setLength(0);
            days.append(subString);
        }


        cron.setDayOfMonth(days.toString());
        // Quartz needs "?" in one of the two day fields. Day of week is cleared only when a real
        // day of month was set. A kept "?" leaves the stored weekday rule in place.
        if (!StringUtils.equals("?", days.toString())) {
            cron.setDayOfWeek("?");
        }

    }

    /**
     * Both the ordinal and the weekday code must be present. If either is null, the plan and
     * description keep their current day fields.
     */
    private void repeatByNoWeek(CronStruct cron) {
        IDataModel dataModel = this.getModel();
        String no = (String) dataModel.getValue("comno");
        String noWeek = (String) dataModel.getValue("comweek");
        StringBuilder descBuf = cron.getDescBuf();
        if (no != null && noWeek != null) {
            this.setDescByNoWeek(no, noWeek, descBuf);
            this.setPlanByNoWeek(cron, no, noWeek);
        }

    }

    private void setPlanByNoWeek(CronStruct cron, String no, String noWeek) {
        // The string comparison treats the single characters "1" to "5" as ordinals. "L", which
        // sorts after "5", means the last occurrence.
        boolean inWeek = no.compareTo("1") >= 0 && no.compareTo("5") <= 0;
        // Codes "1" to "7" are Quartz weekdays (1 = Sunday). For example, no "3" with noWeek "2"
        // gives "2#3", the third Monday, and no "L" with noWeek "6" gives "6L", the last Friday.
        // Day of month then becomes "?".
        if (noWeek.compareTo("1") >= 0 && noWeek.compareTo("8") < 0) {
            if (inWeek) {
                cron.setDayOfWeek(noWeek + "#" + no);
            } else {
                cron.setDayOfWeek(noWeek + "L");
            }

            cron.setDayOfMonth("?");
        } else if (StringUtils.equals(noWeek, "8")) {
            if (inWeek) {
                // noWeek "8" is a calendar day: the nth day of the month, or "L" for the last.
                cron.setDayOfMonth(no);
            } else {
                cron.setDayOfMonth("L");
            }

            cron.setDayOfWeek("?");
        } else {
            if (inWeek && !no.equals("1")) {
                // Any other noWeek (workday): a cron has no nth workday, so ordinals 2 to 5 stay
                // weekday n+1, "2" becoming "3#2".
                String workday = String.valueOf(Integer.parseInt(no) + 1);
                cron.setDayOfWeek(workday + "#" + no);
                cron.setDayOfMonth("?");
            } else {
                // 第一个、最后一个工作日：离1号、月末最近的工作日，不跨月
                cron.setDayOfMonth(inWeek ? "1W" : "LW");
                cron.setDayOfWeek("?");
            }
        }
    }

    /**
     * Appends the ordinal text for no and then the weekday, calendar-day or workday text for
     * noWeek. Codes outside these cases add nothing for their part, but the joining word is still
     * appended.
     */
    private void setDescByNoWeek(String no, String noWeek, StringBuilder descBuf) {
        switch (no) {
            case "1":
                descBuf.append(ResManager.loadKDString("第一个", "ModelRunPlanEditPlugin_14", "mmc-phm-formplugin"));
                break;
            case "2":
                descBuf.append(ResManager.loadKDString("第二个", "ModelRunPlanEditPlugin_15", "mmc-phm-formplugin"));
                break;
            case "3":
                descBuf.append(ResManager.loadKDString("第三个", "ModelRunPlanEditPlugin_16", "mmc-phm-formplugin"));
                break;
            case "4":
                descBuf.append(ResManager.loadKDString("第四个", "ModelRunPlanEditPlugin_17", "mmc-phm-formplugin"));
                break;
            case "5":
                descBuf.append(ResManager.loadKDString("第五个", "ModelRunPlanEditPlugin_18", "mmc-phm-formplugin"));
                break;
            case "L":
                descBuf.append(ResManager.loadKDString("最后一个", "ModelRunPlanEditPlugin_19", "mmc-phm-formplugin"));
        }

        descBuf.append(ResManager.loadKDString("星期的", "ModelRunPlanEditPlugin_20", "mmc-phm-formplugin"));

        switch (noWeek) {
            case "1":
                descBuf.append(ResManager.loadKDString("星期日", "ModelRunPlanEditPlugin_21", "mmc-phm-formplugin"));
                break;
            case "2":
                descBuf.append(ResManager.loadKDString("星期一", "ModelRunPlanEditPlugin_22", "mmc-phm-formplugin"));
                break;
            case "3":
                descBuf.append(ResManager.loadKDString("星期二", "ModelRunPlanEditPlugin_23", "mmc-phm-formplugin"));
                break;
            case "4":
                descBuf.append(ResManager.loadKDString("星期三", "ModelRunPlanEditPlugin_24", "mmc-phm-formplugin"));
                break;
            case "5":
                descBuf.append(ResManager.loadKDString("星期四", "ModelRunPlanEditPlugin_25", "mmc-phm-formplugin"));
                break;
            case "6":
                descBuf.append(ResManager.loadKDString("星期五", "ModelRunPlanEditPlugin_26", "mmc-phm-formplugin"));
                break;
            case "7":
                descBuf.append(ResManager.loadKDString("星期六", "ModelRunPlanEditPlugin_27", "mmc-phm-formplugin"));
                break;
            case "8":
                descBuf.append(ResManager.loadKDString("自然日", "ModelRunPlanEditPlugin_28", "mmc-phm-formplugin"));
                break;
            case "9":
                descBuf.append(ResManager.loadKDString("工作日", "ModelRunPlanEditPlugin_29", "mmc-phm-formplugin"));
        }
    }

    /**
     * Joins the ticked weekday boxes into the day-of-week field, using WeekEnum values in checkbox
     * order. With none ticked, it uses the start date's Calendar.DAY_OF_WEEK (field 7, 1 =
     * Sunday), which matches Quartz's numbering. Day of month becomes "?" so that the weekday rule
     * applies.
     */
    private void repeatByWeek(CronStruct cron) {
        IDataModel dataModel = this.getModel();
        String conStr = ResManager.loadKDString("的", "ModelRunPlanEditPlugin_12", "mmc-phm-formplugin");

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
            weekDays.append(this.getStartTime().get(7));
        } else {
            String substring = weekDays.substring(0, weekDays.length() - 1);
            weekDays.setLength(0);
            weekDays.append(substring);
        }
        cron.setDayOfMonth("?");
        cron.setDayOfWeek(weekDays.toString());
    }

    /**
     * Returns validated_time as a Calendar. When the field is empty, the current time is written
     * back into it, so later calls within the same rebuild and the saved bill use that same start
     * time.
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

    /**
     * Hides all four option panels and re-enables cyclenum, then shows only the panels the mode
     * uses. Weekly and yearly modes force cyclenum to 1 and lock it. The no-repeat mode locks it
     * without changing the value. Hourly mode shows no hour panel, because genDesc derives its
     * hours from cyclenum.
     */
    private void adjustByRepeatMode() {
        String repeatMode = (String) this.getModel().getValue("repeatmode");
        IFormView formView = this.getView();
        formView.setVisible(Boolean.FALSE, new String[]{"flexpweek", "flexpworday", "flexpmonths", "flexphour"});
        formView.setEnable(Boolean.TRUE, new String[]{"cyclenum"});
        switch (repeatMode) {
            case "mi":
            case "d":
                formView.setVisible(Boolean.TRUE, new String[]{"flexphour"});
                break;
            case "h":
                formView.setVisible(Boolean.FALSE, new String[]{"flexphour"});
                break;
            case "w":
                formView.setVisible(Boolean.TRUE, new String[]{"flexpweek", "flexphour"});
                this.getModel().setValue("cyclenum", 1);
                formView.setEnable(Boolean.FALSE, new String[]{"cyclenum"});
                break;
            case "m":
                formView.setVisible(Boolean.TRUE, new String[]{"flexpworday", "flexphour"});
                break;
            case "y":
                formView.setVisible(Boolean.TRUE, new String[]{"flexpmonths", "flexphour"});
                this.getModel().setValue("cyclenum", 1);
                formView.setEnable(Boolean.FALSE, new String[]{"cyclenum"});
                break;
            case "n":
                formView.setEnable(Boolean.FALSE, new String[]{"cyclenum"});
        }

    }

    /**
     * Narrows the business model picker. Models that already have a non-zero scheduleplan in
     * phm_modelschedule are excluded, and so are models already chosen in this entry, so a model
     * cannot be added twice. The "not in" filter is added only when there is at least one id to
     * exclude.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Control control = (Control) beforeF7SelectEvent.getSource();
        String key = control.getKey();
        if (StringUtils.equals(PROP_BIZMODEL, key)) {
            QFilter f = new QFilter("scheduleplan", "!=", 0);
            DynamicObjectCollection mods = QueryServiceHelper.query("phm_modelschedule", "id,scheduleplan", new QFilter[]{f});
            Set<Long> modelIdSet = new HashSet<>();
            if (mods != null) {
                for (DynamicObject mod : mods) {
                    modelIdSet.add(mod.getLong("id"));
                }
            }

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PROP_ENTRYENTITY);
            for (DynamicObject entry : entryEntity) {
                DynamicObject model = entry.getDynamicObject(PROP_BIZMODEL);
                if (model != null) {
                    long modId = model.getLong("id");
                    modelIdSet.add(modId);
                }
            }
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (!modelIdSet.isEmpty()) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", modelIdSet));
            }

        }

    }

    /**
     * Closing the form never raises the unsaved-changes check. Values that genDesc writes would
     * otherwise mark the bill as changed.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }

}
