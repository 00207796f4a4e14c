/*
 * Form plugin for task notices. A new notice gets its number; the number comes from the code rule
 * unless the form was opened as a template. On each data bind, the header label is set from the
 * template flag and the "judge" value. Judge and task state are hidden when judge is empty. The
 * days elapsed since the actual time are written to "lenthtime". Before the form closes, the
 * elapsed-time and current-time fields are marked as unchanged, so these computed values do not
 * count as business changes.
 */
package kd.mmc.phm.formplugin.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class TasknoticePlugin extends AbstractFormPlugin{

	@Override
	public void afterCreateNewData(EventObject e) {
		Object isTemplate =this.getView().getFormShowParameter().getCustomParam("isTemplate");
        setNumber(isTemplate);
        // The label text is also set again in afterBindData, because that runs on every bind.
        creatMessageData(isTemplate);
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Object isTemplate =this.getView().getFormShowParameter().getCustomParam("isTemplate");
		creatMessageData(isTemplate);
		setFieldVisable();
		calcRuntime();
	}
	private void setFieldVisable() {
		Object judge = this.getModel().getValue("judge");
		if(judge==null||judge.toString().isEmpty()){
			getView().setVisible(false, "judge","taskstate");
		}
	}
	/**
	 * The elapsed time is given in days with two decimals. The divisor is 86,400,000 ms, and
	 * rounding mode 4 is half-up. For example, 36 hours (129,600,000 ms) gives "1.50". Nothing is
	 * written unless both status and actual time have values.
	 */
	private void calcRuntime() {
		Object status =this.getModel().getValue("status");
		Object actualtime =this.getModel().getValue("actualtime");
		if(status!=null) {
			if (actualtime!=null) {
				this.getModel().setValue("nowtime",new Date());
				long timeStamp = TimeServiceHelper.getTimeStamp();
				long time = ((Date) actualtime).getTime();
				// The current time comes from the time service, while nowtime is set from the
				// local clock.
				long lenthTime =(timeStamp) -time;
				BigDecimal lenthTime_b =BigDecimal.valueOf(lenthTime);
				Long day = 1000*60*60*24L;
				BigDecimal lenthTime_day =  lenthTime_b.divide(BigDecimal.valueOf(day),2,4);
				this.getModel().setValue("lenthtime",lenthTime_day.setScale(2).toPlainString());
			}
		}
	}
	private void setNumber(Object isTemplate) {
		// Template notices keep this fixed number; only non-templates get a generated one.
		String number="task-00000000";
        if(isTemplate == null){
            number = getCodeRule();
        }
        this.getModel().setValue("number",number);
    }
	private void creatMessageData(Object isTemplate) {
		Label label = this.getControl("labelap");
		Object judge = this.getModel().getValue("judge");
		// A non-template notice with an empty judge value leaves the label text unchanged.
		if(isTemplate==null) {
			if(judge==null||judge.toString().isEmpty()){
				return;
			}
			label.setText(ResManager.loadKDString("监控类任务状态通知单","TasknoticePlugin_0",
					"mmc-phm-formplugin", new Object[0]));
		}else {
			label.setText(ResManager.loadKDString("任务通知与完成确认单模版","TasknoticePlugin_1",
					"mmc-phm-formplugin", new Object[0]));
		}
	}
	private String getCodeRule() {
        DynamicObject dynamicObject = ORM.create().newDynamicObject("phm_tasknotice");
        // The code rule is evaluated against a new, empty phm_tasknotice object for the current
        // organisation.
        String codeRuleNumber = CodeRuleServiceHelper.getNumber("phm_tasknotice", dynamicObject,
                String.valueOf(RequestContext.get().getOrgId()));
        return codeRuleNumber;
    }
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		DynamicObject dataEntity = this.getModel().getDataEntity();
		int lenthtime = dataEntity.getDynamicObjectType().getProperty("lenthtime").getOrdinal();
		// Each flag is cleared by the property's ordinal, so the property names must exist in the
		// entity type.
		dataEntity.getDataEntityState().setBizChanged(lenthtime, false);
		int nowtime = dataEntity.getDynamicObjectType().getProperty("nowtime").getOrdinal();
		dataEntity.getDataEntityState().setBizChanged(nowtime, false);
	}
}
