/*
 * Bill plugin for the role form. When the form initializes, it fills the user type combo with the
 * enabled user types, preset ones first and then by number. It also hooks the resources picker so
 * that resources already present in the resource entry grid are filtered out.
 */
package kd.mmc.phm.formplugin.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RoleEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
	private static final String ID = "id";
	private static final String RESOURCES="resources";
	private static final String RESENTRY="entryentity2";
	@Override
	public void initialize() {
		initUserTypeEdit();
		addListener();
	}
	
	private void addListener() {
		BasedataEdit resourceEdit = this.getView().getControl(RESOURCES);
		resourceEdit.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		Control con = (Control) event.getSource();
		String key = con.getKey();
		switch (key) {
		case RESOURCES:
			addResourcesFilter(event);
			break;
		default:
			break;
		}
	}

	/**
	* 初始化用户类型编辑框
	*/
	@SuppressWarnings("unchecked")
	private void initUserTypeEdit(){
		QFilter enableFilter = new QFilter("enable", QCP.equals,Boolean.TRUE);
		QFilter[] filters={enableFilter};
		DynamicObjectCollection typeList=QueryServiceHelper.query("bos_usertype", "id,name", filters, "ispreset desc,number");	
		// When no enabled user types exist, the combo keeps whatever items it already had.
		if(!(typeList==null || typeList.isEmpty())){
			ComboEdit userTypeField=(ComboEdit)this.getControl("usertype");
			List<ComboItem> propertyItems = new ArrayList<>(typeList.size());
			for(DynamicObject obj:typeList){
				ComboItem comboItem = new ComboItem();
				// The id and the value are both set to the type's id string, so the stored field
				// value is the type id and the name is only the caption.
				comboItem.setId(obj.getString(ID));
				comboItem.setValue(obj.getString(ID));
				comboItem.setCaption(new LocaleString(obj.getString("name")));
				propertyItems.add(comboItem);
			}
			userTypeField.setComboItems(propertyItems);
		}
		
	}
	
	@SuppressWarnings("unchecked")
	private void addResourcesFilter(BeforeF7SelectEvent event) {
		// An empty grid gives an empty exclusion list, so all resources remain selectable.
		QFilter qfilter = new QFilter(ID, QCP.not_in, this.getSelectedResourceIds());
		ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
		listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
	}
	
	@SuppressWarnings("unchecked")
	private List<Long> getSelectedResourceIds() {
		List<Long> slelectedResourceIds = new ArrayList<>(8);
		DynamicObjectCollection entryCol = this.getModel().getEntryEntity(RESENTRY);
		for (DynamicObject entry : entryCol) {
			DynamicObject res = entry.getDynamicObject(RESOURCES);
			if (res != null) {
				slelectedResourceIds.add(res.getLong(ID));
			}
		}
		return slelectedResourceIds;
	}

}
