/*
 * Backs a form for assigning users to a role within one organisation, where both the role and the
 * organisation come in as the form's custom parameters. When the form opens, the role's saved user
 * records are loaded into the grid. The user picker only offers users in that organisation or its
 * subordinate organisations who are not already in the grid. Picking a user fills that row's
 * organisation text from the user's administrative structures. Pressing OK replaces every saved
 * record for that role and organisation with the grid's current users.
 */
package kd.mmc.phm.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class RoleDistributeUser extends AbstractFormPlugin implements BeforeF7SelectListener {
	private static final String USER = "user";
	private static final String USERENTRY = "entryentity";
	private static final String ORGINFOS="orginfos";
	private static final String ID="id";
	private static final String SEQ="seq";
	private static final String TOOLBAR="toolbarap";
	private static final String BTNOK="btnok";
	private static final String ROLEID="roleid";
	private static final String PHM_ROLE_USER="phm_role_user";
	
	private static final String DISORG="disorg";
	/**
	 * Column order for the batch row load in showOrgInfos; each row array passed to addRow must
	 * follow this order.
	 */
	private static final String[] FIELDS= {SEQ, USER, ORGINFOS};
	
	@Override
	public void registerListener(EventObject e) {
		// Both listeners must be registered here so that user F7 opening reaches beforeF7Select
		// and toolbar clicks reach itemClick.
		BasedataEdit userEdit = this.getView().getControl(USER);
		userEdit.addBeforeF7SelectListener(this);
		Toolbar bar1 = this.getView().getControl(TOOLBAR);
		bar1.addItemClickListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		 showOrgInfos();
	}

	
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		switch (key) {
		case BTNOK:
			clickBtnOK();
			break;

		default:
			break;
		}
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String name = property.getName();
		// Only the first change in the set is handled, which is enough for single-cell edits of
		// the user field.
		ChangeData cd = e.getChangeSet()[0];
		switch (name) {
		case USER:
			userChange(cd);
			break;
		default:
			break;
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void beforeF7Select(BeforeF7SelectEvent event) {
		Control con = (Control) event.getSource();
		String key = con.getKey();
		switch (key) {
		case USER:
			addUserFilter(event);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Collects one new role-user object per filled grid row, then deletes the saved records
	 * matching this role and organisation, then saves the new ones.
	 */
	private void clickBtnOK() {
		try {
			List<DynamicObject> addList=new ArrayList<>(8);
			Object disOrg=this.getView().getFormShowParameter().getCustomParam(DISORG);
			Object roleId=this.getView().getFormShowParameter().getCustomParam(ROLEID);
			QFilter[] qfilters=new QFilter[] {new QFilter(ROLEID,"=",roleId),new QFilter(DISORG,"=",disOrg)};
			DynamicObjectCollection entryCol = this.getModel().getEntryEntity(USERENTRY);
			ORM  orm=ORM.create();
			// Rows whose user is empty are skipped.
			for (DynamicObject entry : entryCol) {
				DynamicObject user = entry.getDynamicObject(USER);
				if (user == null) {
					continue;
				}
				DynamicObject roleUser=orm.newDynamicObject(PHM_ROLE_USER);
				roleUser.set(USER, user);
				roleUser.set(ROLEID, roleId);
				roleUser.set(DISORG, disOrg);
				addList.add(roleUser);
			}
			// Deletion runs before saving, so the saved set ends up equal to the grid; an empty
			// grid removes every assignment for this role and organisation.
			DeleteServiceHelper.delete(PHM_ROLE_USER, qfilters);
			SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
		}catch(Exception e) {
			// Any exception from building, deleting or saving is wrapped with a localized message,
			// and the success notification below is then never reached.
			throw new KDBizException(new ErrorCode("role_dis_exc", ResManager.loadKDString("分配用户发生错误","RoleDistributeUser_0",
					"mmc-phm-formplugin", new Object[0])),e);
		}

		this.getView().showSuccessNotification(ResManager.loadKDString("保存成功","RoleDistributeUser_1",
				"mmc-phm-formplugin", new Object[0]));
	}
	
	/**
	 * Narrows the user picker in two ways: by department within the organisation tree, and by
	 * excluding ids already chosen, which keeps the same user from being added twice through the
	 * picker.
	 */
	private void addUserFilter(BeforeF7SelectEvent event) {
		Object currentOrgId = this.getView().getFormShowParameter().getCustomParam(DISORG);
		List<Long> orgIds = new ArrayList<>(8);
		// The organisation parameter is parsed through its string form, so a missing parameter
		// fails here with an exception.
		orgIds.add(Long.valueOf(currentOrgId.toString()));
		// 该组织及下级组织
		List<Long> allOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, orgIds, true);
		QFilter qfilter = new QFilter("entryentity.dpt", QCP.in, allOrgIds);
		QFilter qfilter1 = new QFilter(ID, QCP.not_in, this.getSelectedUserIds());
		ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
		listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		listShowParameter.getListFilterParameter().getQFilters().add(qfilter1);
		// Also passes the organisation to the list form as its initial root organisation.
		listShowParameter.getCustomParams().put("initRootOrgId", currentOrgId);
	}
	
	/**
	 * Clearing the user writes an empty string to the row's organisation text; a user with no
	 * structure rows gets the null that the map lookup returns.
	 */
	private void userChange(ChangeData cd) {
		Object newValue = cd.getNewValue();
		int rowIndx = cd.getRowIndex();
		String orgInfos = "";
		if (newValue != null) {
			DynamicObject user = (DynamicObject) newValue;
			List<Long> userIds=new ArrayList<>(1);
			userIds.add(user.getLong(ID));
			Map<Long, String> orgInfosMap =getAllOrgByUser(userIds);
			orgInfos=orgInfosMap.get(user.getLong(ID));
		}
		this.getModel().setValue(ORGINFOS, orgInfos, rowIndx);
	}
	
	

	@SuppressWarnings("unchecked")
	private List<Long> getSelectedUserIds() {
		List<Long> selectedUserIds = new ArrayList<>(8);
		DynamicObjectCollection entryCol = this.getModel().getEntryEntity(USERENTRY);
		for (DynamicObject entry : entryCol) {
			DynamicObject user = entry.getDynamicObject(USER);
			if (user != null) {
				selectedUserIds.add(user.getLong(ID));
			}
		}
		return selectedUserIds;
	}
	
	/**
	 * The rows are created inside the model's init block with sequence numbers 1, 2, 3 and so on,
	 * and each row holds the user id and the organisation text from one batch lookup.
	 */
	private void showOrgInfos() {
		Object currentOrgId = this.getView().getFormShowParameter().getCustomParam(DISORG);
		Object roleId=this.getView().getFormShowParameter().getCustomParam(ROLEID);
		QFilter[] qfilters=new QFilter[] {new QFilter(DISORG,"=",currentOrgId),new QFilter(ROLEID,"=",roleId)};
		DynamicObjectCollection entryCol=QueryServiceHelper.query(PHM_ROLE_USER, "id,user", qfilters);
		List<Long> userIds=new ArrayList<>(8);
		for (DynamicObject entry : entryCol) {
			// The query selects "user" as a plain column, so this reads the user's id rather than
			// an object.
			long userId= entry.getLong(USER);
			userIds.add(userId);
		}
		Map<Long, String> orgInfosMap =getAllOrgByUser(userIds);
		TableValueSetter ts = new TableValueSetter(FIELDS);
		for (int i = 0; i < entryCol.size(); i++) {
			DynamicObject entry = entryCol.get(i);
			long userId=entry.getLong(USER);
			String orgInfos=orgInfosMap.get(userId);
			ts.addRow(new Object[] {i + 1,userId, orgInfos});
		}
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		model.beginInit();
		model.batchCreateNewEntryRow(USERENTRY, ts);
		model.endInit();
	}
	
	/**
	 * Two queries make the lookup. The first maps each user to the structure ids in their entry
	 * rows, and the second maps each structure id to its full name followed by ";". The names are
	 * then joined in entry order. For example, a user with structures 10 ("A") and 20 ("B") gets
	 * "A;B;".
	 */
	private Map<Long, String> getAllOrgByUser(List<Long> userIds) {
		Map<Long, String> orgInfosMap = new HashMap<>(8);
		Map<Long, List<Long>> userDptMap = new HashMap<>(8);
		Set<Long> dptSet = new HashSet<>(8);
		Map<Long, String> dptNameMap = new HashMap<>(8);
		try (DataSet userDataSet = QueryServiceHelper.queryDataSet(this.getPluginName(), "bos_user",
				"id,entryentity.dpt,entryentity.orgstructure", new QFilter[] { new QFilter(ID, QCP.in, userIds) },
				null)) {
			for (Row row : userDataSet) {
				long id = row.getLong(ID);
				long dptId = row.getLong("entryentity.orgstructure");
				List<Long> dptIds = userDptMap.get(id);
				// The first row seen for a user creates that user's list, and later rows append to
				// it.
				if (dptIds == null) {
					dptIds = new ArrayList<>(8);
				}
				dptIds.add(dptId);
				userDptMap.put(id, dptIds);
				dptSet.add(dptId);
			}
		}
		try (DataSet dptDataSet = QueryServiceHelper.queryDataSet(this.getPluginName(), "bos_adminorg_structure",
				"id,fullname", new QFilter[] { new QFilter(ID, QCP.in, dptSet) }, null)) {
			for (Row row : dptDataSet) {
				long id = row.getLong(ID);
				String name = row.getString("fullname") + ";";
				dptNameMap.put(id, name);
			}
		}
		Iterator<Entry<Long, List<Long>>> it = userDptMap.entrySet().iterator();
		while (it.hasNext()) {
			Entry<Long, List<Long>> entry = it.next();
			long userId = entry.getKey().longValue();
			StringBuilder dptNames = new StringBuilder();
			List<Long> dptIds = entry.getValue();
			for (long dptId : dptIds) {
				dptNames.append(dptNameMap.get(dptId));
			}
			orgInfosMap.put(userId, dptNames.toString());
		}
		return orgInfosMap;
	}

}
