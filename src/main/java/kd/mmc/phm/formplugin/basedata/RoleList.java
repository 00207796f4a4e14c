/*
 * List plugin for roles that opens the user-assignment form after the "disuser" operation runs. It
 * needs exactly one selected role, and that role must have status "C" and enable "1". It opens
 * that form modally and passes the role's primary key and the current organisation id, which was
 * cached when the list was created.
 */
package kd.mmc.phm.formplugin.basedata;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RoleList extends AbstractListPlugin {
	private static final String DISORG="disorg";
	private static final String ROLEID="roleid";
	private static final String PHM_ROLE="phm_role";
	private static final String PHM_ROLE_DSIUSERS="phm_role_dsiusers";
	private static final String DISUSER="disuser";
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// The list's default use org is the current org, kept under the key that disUser reads.
		this.getPageCache().put("createOrg", String.valueOf(RequestContext.get().getOrgId()));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		String key=e.getOperateKey();
		switch (key) {
		case DISUSER:
			disUser();
			break;

		default:
			break;
		}
	}
	
	private void disUser() {
		ListSelectedRowCollection selectedRowCol = this.getSelectedRows();
		// With no selection nothing happens; with two or more rows a tip is shown and no form
		// opens.
		if (!(selectedRowCol == null || selectedRowCol.isEmpty())) {
			if (selectedRowCol.size()>1) {
				this.getView().showTipNotification(ResManager.loadKDString("只能选择一行数据。","RoleList_0",
						"mmc-phm-formplugin", new Object[0]));
				return;
			}
			ListSelectedRow selectedRow = selectedRowCol.get(0);
			Object roleId = selectedRow.getPrimaryKeyValue();
			// Re-reads status and enable from the database rather than from the list row, then
			// compares them as strings.
			DynamicObject roleObj=QueryServiceHelper.queryOne(PHM_ROLE, "id,status,enable", new QFilter[] {new QFilter("id","=",roleId)});
			String status=roleObj.getString("status");
			String enable=roleObj.getString("enable");
			if(StringUtils.equals("C", status)&&StringUtils.equals("1", enable)) {
				// The organisation id is parsed from the page cache string written in
				// afterCreateNewData.
				long useOrgId=Long.parseLong(this.getPageCache().get("createOrg"));
				FormShowParameter showParam = new FormShowParameter();
				showParam.setFormId(PHM_ROLE_DSIUSERS);
				showParam.getOpenStyle().setShowType(ShowType.Modal);
				// The close callback carries the same "disuser" key used for the operation.
				CloseCallBack closeCallBack = new CloseCallBack(this, DISUSER);
				showParam.setCloseCallBack(closeCallBack);
				showParam.setCustomParam(ROLEID, roleId);
				showParam.setCustomParam(DISORG, useOrgId);
				this.getView().showForm(showParam);
			}else {
				this.getView().showTipNotification(ResManager.loadKDString("所选数据不为审核且可用状态。","RoleList_1",
						"mmc-phm-formplugin", new Object[0]));
			}
			
		}
		

	}
	

}
