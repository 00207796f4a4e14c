/*
 * Runs a modal dialog where the user picks a node of a business-process flow. preOpenForm sets the
 * caption, and afterCreateNewData sends the flow definition (the "data" custom param) to the
 * custom "process" control with action "init". The control reports node clicks through
 * customEvent, which stores the node id and name in the page cache. Clicking btn_ok reads them
 * back and checks that the node is an ancestor of currentNodeId and has a manual bill-template
 * resource. Only then does it return the id and name to the parent and close.
 */
package kd.mmc.phm.formplugin.workbench;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.mmc.phm.common.consts.CommonConsts;
import kd.mmc.phm.common.enums.DealTypeEnum;
import kd.mmc.phm.common.util.FlowUtils;

/**
 * 显示业务流程节点的表单插件
 */
public class BusinessProcessSelectPlugin extends AbstractFormPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);

		FormShowParameter formShowParameter = e.getFormShowParameter();
		formShowParameter.setCaption(ResManager.loadKDString("流程节点选择", "BusinessProcessSelectPlugin_0", "mmc-phm-formplugin", new Object[0]));
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 参数：业务流程
		String data = (String) getView().getFormShowParameter().getCustomParam("data");

		CustomControl customControl = this.getControl("process");
		Map<String, Object> params = Maps.newHashMapWithExpectedSize(3);
		params.put("action", "init");
		params.put("isRunning", true);
		// The "data" key is sent only when the param is non-blank, so an empty flow reaches the
		// control without a data entry.
		if (StringUtils.isNotBlank(data))
			params.put("data", data);
		customControl.setData(params);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		Button button = this.getControl("btn_ok");
		button.addClickListener(this);
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		String eventName = e.getEventName();
		String eventArgs = e.getEventArgs();
		// 点击流程节点的事件：clickProcessNode
		if ("clickProcessNode".equals(eventName)) {
			@SuppressWarnings("unchecked")
			Map<String, String> nodeInfo = SerializationUtils.fromJsonString(eventArgs, Map.class);
			String selectedNodeId = nodeInfo.get("id");
			String selectedNodeName = nodeInfo.get("name");
			// The page cache carries the selection from this event to click(). The keys
			// "selectNodeId" and "selectedNodeName" must match the reads in click().
			this.getPageCache().put("selectNodeId", selectedNodeId);
			this.getPageCache().put("selectedNodeName", selectedNodeName);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control control = (Control) evt.getSource();
		// 确认
		if ("btn_ok".equals(control.getKey())) {

			String selectNodeId = this.getPageCache().get("selectNodeId");
			if (StringUtils.isBlank(selectNodeId)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的节点。", "BusinessProcessSelectPlugin_1", "mmc-phm-formplugin", new Object[0]));
				return;
			}

			String data = (String) this.getView().getFormShowParameter().getCustomParam("data");
			String currentNodeId = (String) this.getView().getFormShowParameter().getCustomParam("currentNodeId");

			// The result is used as a map from a node id to the ids of its direct predecessors.
			Map<String, List<String>> parentRelations = FlowUtils.getParentRelations(data);
			// Checks run in this order: selection present, selection upstream of the current node,
			// then the database lookup. The query is reached only for a node that passed the
			// cheaper checks.
			boolean isBefore = selectNodeIsBefore(parentRelations, selectNodeId, currentNodeId);
			if (!isBefore) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择发起事件节点前的节点。", "BusinessProcessSelectPlugin_2", "mmc-phm-formplugin", new Object[0]));
				return;
			}

			Long processId = (Long) this.getView().getFormShowParameter().getCustomParam("process");
			boolean hasManualResource = hasManualResource(processId, selectNodeId);
			if (!hasManualResource) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择节点资源\"处理方式\"包含\"手工\"的节点。", "BusinessProcessSelectPlugin_3", "mmc-phm-formplugin", new Object[0]));
				return;
			}

			Map<String, String> returnMap = new HashMap<>(2);
			returnMap.put("selectNodeId", selectNodeId);
			returnMap.put("selectedNodeName", this.getPageCache().get("selectedNodeName"));
			this.getView().returnDataToParent(returnMap);
			this.getView().close();
		}

	}

	/**
	 * 是否存在手工：资源处理方式 = 手工
	 * 
	 * @param processId
	 * @param selectNodeId
	 * @return
	 */
	private boolean hasManualResource(Long processId, String selectNodeId) {
		// Joins flow resources to flow nodes on fentryid. Rows are limited to bill-template
		// resources with the manual deal type on the selected node of the given process; any
		// single row makes the result true.
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select t1.fresourceid from t_phm_flowresource t1 , t_phm_flownode t2 ");
		sqlBuilder.append("where t1.fresourcetype = ? ", "phm_billtemp");
		sqlBuilder.append("and t1.fentryid = t2.fentryid and t2.fnodeid = ? and t2.fid = ? ", selectNodeId, processId);
		sqlBuilder.append("and t1.fdealtype = ?", DealTypeEnum.MANUAL.getName());
		try (DataSet dataSet = DB.queryDataSet("queryNodeRoesource", CommonConsts.ROUTE_PHM, sqlBuilder)) {
			if (dataSet.hasNext()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Depth-first walk up the predecessors of currentNodeId. Example: with {C:[B], B:[A]},
	 * selecting A from C gives C→[B], which lacks A, then recurses on B→[A], which contains A, so
	 * the result is true. A node with no entry yields false.
	 */
	private boolean selectNodeIsBefore(Map<String, List<String>> parentRelations, String selectNodeId, String currentNodeId) {
		List<String> preNodeIds = parentRelations.get(currentNodeId);
		if (CollectionUtils.isEmpty(preNodeIds))
			return false;

		if (preNodeIds.contains(selectNodeId))
			return true;

		for (String preNodeId : preNodeIds) {
			boolean isBefore = selectNodeIsBefore(parentRelations, selectNodeId, preNodeId);
			if (isBefore)
				return true;
		}

		return false;
	}

}
