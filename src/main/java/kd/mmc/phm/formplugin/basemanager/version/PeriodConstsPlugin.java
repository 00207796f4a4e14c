/*
 * Builds a popup form at runtime with one required text field per time segment, derived from the
 * custom parameters periods, hours, repeatmode and byDay that the opening form passes in. The
 * segment labels from getTimeSegment are used in three places as keys: loadCustomControlMetas and
 * beforeBindData add field controls into panel_content, getEntityType registers matching text
 * properties on a cloned entity type, and createNewData pre-fills them from a JSON "value"
 * parameter. Because these handlers each recompute the labels from the same parameters, fields,
 * properties and data stay keyed alike. onGetControl supplies a TextEdit for every non-static key.
 * On the "ok" operation every model property value is returned to the parent and the view closes.
 */
package kd.mmc.phm.formplugin.basemanager.version;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.mmc.phm.common.basemanager.WeekEnum;
import kd.mmc.phm.common.enums.RepeatMode;

public class PeriodConstsPlugin extends AbstractFormPlugin {

    private static final String PANEL_CONTENT = "panel_content";
    private static final String OK = "ok";
    private static final String PERIODS = "periods";
    private static final String HOURS = "hours";
    private static final String BYDAY = "byDay";
    private static final String REPEATMODE = "repeatmode";
    /**
     * Control keys declared statically on the form; onGetControl leaves these to the framework and
     * builds a TextEdit for any other key.
     */
    private static final Set<String> ORIGINAL_KEYS;
    static {
        ORIGINAL_KEYS = Sets.newHashSetWithExpectedSize(3);
        ORIGINAL_KEYS.add(PANEL_CONTENT);
        ORIGINAL_KEYS.add("btnok");
        ORIGINAL_KEYS.add("btncancel");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
        List<Integer> periods = (List<Integer>)formShowParameter.getCustomParam(PERIODS);
        List<Integer> hours = (List<Integer>)formShowParameter.getCustomParam(HOURS);
        if(periods.isEmpty() && hours.isEmpty()) {
            return;
        }
        String repeatMode = (String)formShowParameter.getCustomParam(REPEATMODE);
        // Unboxed directly, so the caller must always pass byDay as a Boolean.
        boolean byDay = (boolean)formShowParameter.getCustomParam(BYDAY);

        FlexPanelAp flexPanelAp = createDynamicPanel(periods, hours, repeatMode, byDay);

        // The entry targets the existing panel_content by id and carries only the items of the
        // generated panel, so the fields appear inside panel_content rather than in a separate
        // panel_dynamic container.
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(2);
        params.put("id", PANEL_CONTENT);
        params.put("items", flexPanelAp.createControl().get("items"));

        e.getItems().add(params);
    }

    /**
     * 监听实体类型构建事件
     * */
    @SuppressWarnings("unchecked")
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Reads the same custom parameters from the view rather than the event, so the registered
        // properties match the fields built for the client.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        List<Integer> periods = (List<Integer>)formShowParameter.getCustomParam(PERIODS);
        List<Integer> hours = (List<Integer>)formShowParameter.getCustomParam(HOURS);
        if(periods.isEmpty() && hours.isEmpty()) {
            return;
        }
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        // Works on a clone so the extra text properties are added to a copy; setNewEntityType then
        // makes that copy the model type for this form only.
        try {
            newMainType  = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp,new ErrorCode(getPluginName(),exp.getMessage()));
        }
        String repeatMode = (String)formShowParameter.getCustomParam(REPEATMODE);
        boolean byDay = (boolean)formShowParameter.getCustomParam(BYDAY);
        // Property names must equal the field keys from createDynamicPanel, otherwise the fields
        // would not bind to any property.
        registerProperty(newMainType,periods,hours,repeatMode,byDay);
        e.setNewEntityType(newMainType);
    }

    @SuppressWarnings("unchecked")
    public void createNewData(BizDataEventArgs e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The value is a JSON object mapping segment labels to entered text; without it the model
        // starts with a default new entity.
        String value = (String)formShowParameter.getCustomParam("value");
        if(StringUtils.isBlank(value)) {
            return;
        }
        List<Integer> periods = (List<Integer>)formShowParameter.getCustomParam(PERIODS);
        List<Integer> hours = (List<Integer>)formShowParameter.getCustomParam(HOURS);
        if(periods.isEmpty() && hours.isEmpty()) {
            return;
        }
        String repeatMode = (String)formShowParameter.getCustomParam(REPEATMODE);
        boolean byDay = (boolean)formShowParameter.getCustomParam(BYDAY);
        Set<String> timeSegment = getTimeSegment(periods, hours, repeatMode, byDay);
        Map<String, Object> params = SerializationUtils.fromJsonString(value, Map.class);
        // getDataEntityType returns the type set in getEntityType, so set(key) finds the
        // registered segment properties.
        DynamicObject dynamicObject = new DynamicObject(getModel().getDataEntityType());
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            // Keys that are not segments for the current periods and hours are dropped, so values
            // for labels that no longer exist are discarded.
            if(timeSegment.contains(key)){
                dynamicObject.set(key, entry.getValue());
            }
        }
        e.setDataEntity(dynamicObject);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        List<Integer> periods = (List<Integer>)formShowParameter.getCustomParam(PERIODS);
        List<Integer> hours = (List<Integer>)formShowParameter.getCustomParam(HOURS);
        if(periods.isEmpty() && hours.isEmpty()) {
            return;
        }
        String repeatMode = (String)formShowParameter.getCustomParam(REPEATMODE);
        boolean byDay = (boolean)formShowParameter.getCustomParam(BYDAY);
        // The runtime controls are built from the same panel definition that
        // loadCustomControlMetas sent to the client, keeping server and client controls in step.
        FlexPanelAp flexPanelAp = createDynamicPanel(periods, hours, repeatMode,byDay);

        Container container = (Container)getControl(PANEL_CONTENT);
        container.getItems().addAll(((Container)flexPanelAp.buildRuntimeControl()).getItems());
        // Indexing the new items lets later getControl calls find them by key.
        getView().createControlIndex(container.getItems());

        // Only the first generated field gets the tip saying that the overlap between segments
        // belongs to the next segment.
        Control control = container.getItems().get(0);
        if(control instanceof TextEdit) {
            TextEdit textEdit = (TextEdit)control;
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(ResManager
                .loadKDString("时间段的重叠部分默认归属于下一个时间段", "PeriodConstsPlugin_0", "mmc-phm-formplugin")));
            textEdit.addTips(tips);
        }
    }

    /**
     * 动态加载插件的时候,每个元素需要唯一,因为id与key是一样的,可以一起获取,可以基于具体的业务走逻辑
     * */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // The dynamic fields are not part of the form's static controls, so a TextEdit bound to
        // this view is created for them; id and key are the same label.
        if (!ORIGINAL_KEYS.contains(key)) {
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(key);
            textEdit.setView(this.getView());
            e.setControl(textEdit);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        // Only the "ok" operation returns data; other operations fall through untouched.
        if(OK.equals(operateKey)) {
            DynamicObject dataEntity = getModel().getDataEntity();
            DynamicObjectType dt = dataEntity.getDynamicObjectType();
            // A linked map keeps the property declaration order, and every property of the entity
            // type is copied, not only the segment fields.
            Map<String, Object> params = Maps.newLinkedHashMapWithExpectedSize(dt.getProperties().size());
            for (IDataEntityProperty property : dt.getProperties()) {
                String key = property.getName();
                params.put(key, dataEntity.get(key));
            }
            getView().returnDataToParent(params);
            getView().close();
        }
    }

    private void registerProperty(MainEntityType newMainType, List<Integer> periods, List<Integer> hours,
        String repeatMode, boolean byDay) {
        Set<String> timeSegment = getTimeSegment(periods, hours, repeatMode, byDay);
        for (String key : timeSegment) {
            // One text property per segment label, named and displayed by the label itself.
            TextProp textProp = new TextProp();
            textProp.setName(key);
            textProp.setDisplayName(new LocaleString(key));
            // Marked as ignored by the database, so the values live only in the form model and in
            // the map returned to the parent.
            textProp.setDbIgnore(true);
            newMainType.registerSimpleProperty(textProp);
        }
    }

    private FlexPanelAp createDynamicPanel(List<Integer> periods, List<Integer> hours, String repeatMode, boolean byDay) {
        // Each segment becomes a FieldAp wrapping a required TextField; both share the label as id
        // and key, and fireUpdEvt makes edits raise update events.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("panel_dynamic");
        flexPanelAp.setAlignItems("center");
        flexPanelAp.setJustifyContent("center");
        List<ControlAp<?>> items = flexPanelAp.getItems();
        Set<String> timeSegment = getTimeSegment(periods, hours, repeatMode, byDay);
        for (String key : timeSegment) {
            FieldAp fieldAp = new FieldAp();
            fieldAp.setId(key);
            fieldAp.setKey(key);
            fieldAp.setName(new LocaleString(key));
            fieldAp.setFireUpdEvt(true);
            TextField textField = new TextField();
            textField.setId(key);
            textField.setKey(key);
            textField.setMustInput(true);
            fieldAp.setField(textField);
            items.add(fieldAp);
        }
        return flexPanelAp;
    }


    private Set<String> getTimeSegment(List<Integer> periods, List<Integer> hours, String repeatMode, boolean byDay) {
        // isMonth is true only when repeatMode equals the MONTH value of RepeatMode; it chooses
        // day-of-month labels over weekday labels.
        boolean isMonth = RepeatMode.MONTH.getValue().equals(repeatMode);

        int hourSize = hours.size();
        // With no periods the segments come from hours alone; the caller has already ensured that
        // hours is not empty in that case.
        if(periods.isEmpty()) {
            return getTimeSegmentByEmptyPeriod(hours);
        }
        int periodSize = periods.size();
        if(periodSize == 1 && hourSize == 1) {
            if (byDay) {
                return getTimeSegmentBySingleDayAndHour(periods, hours, isMonth);
            }else{
                // One period and one hour without byDay: the period is a code from convertNoWeek.
                // For example, 2 and 8 give the Monday label followed by "08时".
                return Sets.newHashSet(convertNoWeek(periods.get(0)) +convertHourStr(hours.get(0)));
            }
        } if(periodSize == 1 && hourSize > 1) {
            return getTimeSegmentBySingleDayAndMuiltyHour(periods, hours, isMonth,byDay);
        } if(periodSize > 1 && hourSize == 1) {
            return getTimeSegmentByMuiltyDayAndSingleHour(periods, hours, isMonth);
        }
        // Reached when periods has more than one entry and hours has other than exactly one,
        // including the case where both have several.
        return getTimeSegmentByMuiltyDayAndHour(periods, hours, isMonth);
    }

    /**
     * Maps codes 1 to 7 to Sunday through Saturday, 8 to the natural-day label and 9 to the
     * working-day label; any other code gives an empty prefix.
     */
    private String convertNoWeek(int noWeek) {
        switch (noWeek) {
            case 1:
                return ResManager.loadKDString("星期日", "PeriodConstsPlugin_1", "mmc-phm-formplugin");
            case 2:
                return ResManager.loadKDString("星期一", "PeriodConstsPlugin_2", "mmc-phm-formplugin");
            case 3:
                return ResManager.loadKDString("星期二", "PeriodConstsPlugin_3", "mmc-phm-formplugin");
            case 4:
                return ResManager.loadKDString("星期三", "PeriodConstsPlugin_4", "mmc-phm-formplugin");
            case 5:
                return ResManager.loadKDString("星期四", "PeriodConstsPlugin_5", "mmc-phm-formplugin");
            case 6:
                return ResManager.loadKDString("星期五", "PeriodConstsPlugin_6", "mmc-phm-formplugin");
            case 7:
                return ResManager.loadKDString("星期六", "PeriodConstsPlugin_7", "mmc-phm-formplugin");
            case 8:
                return ResManager.loadKDString("自然日", "PeriodConstsPlugin_8", "mmc-phm-formplugin");
            case 9:
                return ResManager.loadKDString("工作日", "PeriodConstsPlugin_9", "mmc-phm-formplugin");
            default:
                return "";
        }
    }

    /**只有时*/
    private Set<String> getTimeSegmentByEmptyPeriod(List<Integer> hours) {
        // A single hour yields one label, e.g. 8 gives "08时".
        int hourSize = hours.size();
        if(hourSize == 1) {
            return Sets.newHashSet(convertHourStr(hours.get(0)));
        }

        Set<String> timeSegment = Sets.newLinkedHashSetWithExpectedSize(hourSize);
        StringBuilder sb = new StringBuilder();

        // Pairs each hour with the next one, so [8,12,18] gives "08-12时" and "12-18时".
        for(int i = 1; i < hourSize; i++) {
            int previous = hours.get(i - 1);
            fillZero(sb, previous);
            sb.append('-');
            int current = hours.get(i);
            fillZero(sb, current);
            sb.append('时');
            timeSegment.add(sb.toString());
            sb.setLength(0);
        }

        // Closes the cycle from the last hour back to the first, e.g. "18-08时", so the segments
        // cover the whole day.
        int last = hours.get(hourSize - 1);
        fillZero(sb, last);
        sb.append('-');
        int first = hours.get(0);
        fillZero(sb, first);
        sb.append('时');
        timeSegment.add(sb.toString());
        return timeSegment;
    }

    /**多天+多时*/
    private Set<String> getTimeSegmentByMuiltyDayAndHour(List<Integer> periods, List<Integer> hours, boolean isMonth) {
        Set<String> timeSegment = new LinkedHashSet<>();
        StringBuilder sb = new StringBuilder();
        int periodSize = periods.size(), hourSize = hours.size();
        // For each period, the hour pairs are built within that period, then a closing segment
        // runs from its last hour to the first hour of the next period. Monthly [1,15] with hours
        // [8,20] gives "01日08时-01日20时", "01日20时-15日08时", "15日08时-15日20时" and "15日20时-01日08时".
        for(int i = 0; i < periodSize; i++) {
            String periodStr = isMonth?convertDayStr(periods.get(i)):convertWeekStr(periods.get(i));
            for(int j = 1; j < hourSize; j++) {
                sb.append(periodStr);
                int previous = hours.get(j - 1);
                fillZero(sb, previous);
                sb.append('时').append('-');
                sb.append(periodStr);
                int current = hours.get(j);
                fillZero(sb, current);
                sb.append('时');
                timeSegment.add(sb.toString());
                sb.setLength(0);
            }
            sb.append(periodStr);
            int last = hours.get(hourSize - 1);
            fillZero(sb, last);
            sb.append('时').append('-');
            // The last period wraps to the first, so the final segment ends at the start of the
            // cycle.
            int nextPeriodIndex = i + 1;
            if(nextPeriodIndex >= periodSize) {
                nextPeriodIndex = 0;
            }
            Integer nextPeriod = periods.get(nextPeriodIndex);
            int first = hours.get(0);
            sb.append(isMonth?convertDayStr(nextPeriod):convertWeekStr(nextPeriod));
            fillZero(sb, first);
            sb.append('时');
            timeSegment.add(sb.toString());
            sb.setLength(0);
        }
        return timeSegment;
    }

    /**多天+单时*/
    private Set<String> getTimeSegmentByMuiltyDayAndSingleHour(List<Integer> periods, List<Integer> hours,
        boolean isMonth) {
        // Every segment uses the same hour on both ends, with consecutive periods as the start and
        // end. Monthly [5,20] at hour 9 gives "05日09时-20日09时" and then the wrap-around
        // "20日09时-05日09时".
        StringBuilder sb = new StringBuilder();
        Integer hour = hours.get(0);
        String hourStr = convertHourStr(hour);
        int periodSize = periods.size();
        Set<String> timeSegment = Sets.newLinkedHashSetWithExpectedSize(periodSize);
        for(int i = 1; i < periodSize; i++) {
            Integer previous = periods.get(i - 1);
            // Monthly periods are zero-padded day numbers with '日'; weekly periods use the
            // WeekEnum name.
            if(isMonth) {
                fillZero(sb, previous);
                sb.append('日');
            } else {
                sb.append(convertWeekStr(previous));
            }
            sb.append(hourStr).append('-');
            int current = periods.get(i);
            if(isMonth) {
                fillZero(sb, current);
                sb.append('日');
            } else {
                sb.append(convertWeekStr(current));
            }
            sb.append(hourStr);
            timeSegment.add(sb.toString());
            sb.setLength(0);
        }

        // Wraps from the last period back to the first at the same hour.
        int last = periods.get(periodSize - 1);
        if(isMonth) {
            fillZero(sb, last);
            sb.append('日');
        } else {
            sb.append(convertWeekStr(last));
        }
        sb.append(hourStr).append('-');
        int first = periods.get(0);
        if(isMonth) {
            fillZero(sb, first);
            sb.append('日');
        } else {
            sb.append(convertWeekStr(first));
        }
        sb.append(hourStr);
        timeSegment.add(sb.toString());
        return timeSegment;
    }


    /**单天+多时*/
    private Set<String> getTimeSegmentBySingleDayAndMuiltyHour(List<Integer> periods, List<Integer> hours,
        boolean isMonth,boolean byDay) {
        StringBuilder sb = new StringBuilder();
        int period = periods.get(0);
        int hourSize = hours.size();
        Set<String> timeSegment = Sets.newLinkedHashSetWithExpectedSize(hourSize);
        // Monthly with byDay uses day-of-month text, monthly without byDay uses the convertNoWeek
        // code, and otherwise the WeekEnum name. For example, monthly, byDay, period 3 gives
        // "03日".
        String periodStr = isMonth? byDay?convertDayStr(period):convertNoWeek(period):convertWeekStr(period);

        // Each consecutive pair of hours becomes a segment within the same period, e.g. hours
        // [6,14] on "03日" give "03日06时-03日14时".
        for(int i = 1; i < hourSize; i++) {
            sb.append(periodStr);
            int previous = hours.get(i - 1);
            fillZero(sb, previous);
            sb.append('时').append('-');
            sb.append(periodStr);
            int current = hours.get(i);
            fillZero(sb, current);
            sb.append('时');
            timeSegment.add(sb.toString());
            sb.setLength(0);
        }

        // The closing segment runs from the last hour back to the first under the same period
        // label, e.g. "03日14时-03日06时".
        sb.append(periodStr);
        int last = hours.get(hourSize - 1);
        fillZero(sb, last);
        sb.append('时').append('-');

        sb.append(periodStr);
        int first = hours.get(0);
        fillZero(sb, first);
        sb.append('时');

        timeSegment.add(sb.toString());
        return timeSegment;
    }


    /**单天+单时*/
    private Set<String> getTimeSegmentBySingleDayAndHour(List<Integer> periods, List<Integer> hours, boolean isMonth) {
        Set<String> timeSegment = new LinkedHashSet<>();
        StringBuilder sb = new StringBuilder();
        Integer period = periods.get(0);
        // -1 is checked before isMonth, so it selects the last-day label in weekly mode as well.
        if (period == -1) {
            sb.append(ResManager.loadKDString("最后一日", "PeriodConstsPlugin_10", "mmc-phm-formplugin"));
        }else if(isMonth) {
            // Monthly days are zero-padded, e.g. period 3 at hour 6 gives "03日06时".
            fillZero(sb, period);
            sb.append('日');
        } else {
            sb.append(WeekEnum.forValue(period).getName());
        }
        fillZero(sb, hours.get(0));
        sb.append('时');
        timeSegment.add(sb.toString());
        return timeSegment;
    }

    private String convertWeekStr(int num) {
        return WeekEnum.forValue(num).getName();
    }

    private String convertDayStr(int num) {
        // Zero or negative days select the last-day label; 7 gives "07" plus the localized day
        // suffix, and 15 gives "15" plus that suffix.
        if(num <= 0) {
            return ResManager.loadKDString("最后一日", "PeriodConstsPlugin_10", "mmc-phm-formplugin");
        }
        return num < 10?"0" + num + ResManager.loadKDString("日", "PeriodConstsPlugin_11", "mmc-phm-formplugin")
            : num + ResManager.loadKDString("日", "PeriodConstsPlugin_11", "mmc-phm-formplugin");
    }

    private String convertHourStr(int num) {
        // Any negative hour is treated as 23, giving "23" plus the localized hour suffix; 5
        // becomes "05" and 14 stays "14", each with that suffix.
        if (num < 0){
            num = 23;
        }else {
            if(num < 10) {
                return "0" + num + ResManager.loadKDString("时", "PeriodConstsPlugin_12", "mmc-phm-formplugin");
            }
        }
        return num + ResManager.loadKDString("时", "PeriodConstsPlugin_12", "mmc-phm-formplugin");
    }

    private void fillZero(StringBuilder sb, int num) {
        // Pads single-digit values to two digits, e.g. 7 is appended as "07" and 12 as "12".
        if(num < 10) {
            sb.append('0');
        }
        sb.append(num);
    }
}
