/*
 * List plugin for target definitions that splits the list into two kinds by the "addtype" custom
 * parameter. A value of "2" shows only type-2 records and tells any bill opened from the list to
 * use type 2 with a composite caption. Any other value, null included, shows only type-1 records.
 */
package kd.mmc.phm.formplugin.basedata;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class TargetdefineList extends AbstractListPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("tblrefresh","toolbarap");
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		Object type= this.getView().getFormShowParameter().getCustomParam("addtype");
		List<QFilter> qfliters = e.getQFilters();
		if("2".equals(type)) {
			qfliters.add(new QFilter("addtype","=","2"));
		}else{
			qfliters.add(new QFilter("addtype","=","1"));
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		Object type=this.getView().getFormShowParameter().getCustomParam("addtype");
		if("2".equals(type)) {
			e.getParameter().setCustomParam("addtype", "2");
			e.getParameter().setCaption(ResManager.loadKDString("复合指标定义","TargetdefineList_0",
					"mmc-phm-formplugin", new Object[0]));
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
	}
}
