/*
 * Drives a dialog for designing a feature-value query, built either through the table, field and
 * condition grids or as hand-written SQL, then tested against a database and handed back to the
 * parent view. On open, a JSON snapshot passed as the "storevalue_tag" custom parameter is parsed
 * back into model fields, entry grids and the link tree. Every property change sets the page-cache
 * flag "ischange", and a successful test clears it and stores the generated SQL. Confirming needs
 * both, so any edit after a test forces a new test; SQL building and most field handlers are
 * inherited.
 */
package kd.mmc.phm.formplugin.bizmodel;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.TextEdit;
import kd.mmc.phm.common.info.EigenCalModelInfo;
import kd.mmc.phm.common.info.FieldEntryInfo;
import kd.mmc.phm.common.info.TableEntryInfo;
import kd.mmc.phm.common.info.TermEntryInfo;

/**
 * 特征查询设计插件
 */
public class DesignEigenQueryPlugin extends EigenValueCalculatePlugin implements TreeNodeClickListener {

	@Override
	public void registerListener(EventObject e) {
		// The three form buttons are registered by key here; the vectors, tree and text fields
		// below need their controls fetched and cast first, because each attaches a different
		// listener type or uses this plugin as the listener.
		addClickListeners(new String[] { "btn_ok", "btn_test", "btn_viewsql" });
		Vector btnnew = (Vector) this.getView().getControl("btnnew");
		btnnew.addClickListener(this);
		Vector btnedit = (Vector) this.getView().getControl("btnedit");
		btnedit.addClickListener(this);
		Vector btndel = (Vector) this.getView().getControl("btndel");
		btndel.addClickListener(this);
		TreeView linkTree = (TreeView) this.getView().getControl("linktree");
		linkTree.addTreeNodeClickListener(this);
		// Clicks on these four text fields also reach click(), but click() only dispatches button
		// keys, so any handling of them must come from the inherited plugin.
		TextEdit mainfield = (TextEdit) this.getView().getControl("mainfield");
		mainfield.addClickListener(this);
		TextEdit linkfield = (TextEdit) this.getView().getControl("linkfield");
		linkfield.addClickListener(this);
		TextEdit field = (TextEdit) this.getView().getControl("field");
		field.addClickListener(this);
		TextEdit value = (TextEdit) this.getView().getControl("value");
		value.addClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The tree is built before the snapshot is applied, and constractFormData then replaces it
		// when the snapshot carries link information.
		this.constractLinkTree();
		String storevalue_tag = (String) this.getView().getFormShowParameter().getCustomParam("storevalue_tag");
		this.constractFormData(storevalue_tag);
		// The parent form's model decides editability; the designer panels are disabled only when
		// the parent is a "phm_eigenvalue" record whose status is "C".
		IDataModel model = this.getView().getParentView().getModel();
		if (model == null)
			return;
		String eitityType = model.getDataEntityType().toString();
		if (StringUtils.equals("phm_eigenvalue", eitityType)) {
			String status = (String) model.getValue("status");
			if (StringUtils.equals(status, "C")) {
				this.getView().setEnable(Boolean.FALSE, new String[] { "flexpanelap", "flexpanelap14", "flexpanelap1" });
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// Reads the hand-written SQL cached by constractFormData; if the snapshot did not use
		// custom SQL, nothing was cached and the editor gets whatever get returns for a missing
		// key.
		String defsql = this.getPageCache().get("defsql");
		CodeEdit sqlarea = (CodeEdit) this.getView().getControl("sqlarea");
		sqlarea.setText(defsql);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Set before dispatch, so every property change, including ones with no handler below,
		// invalidates an earlier successful test.
		this.getPageCache().put("ischange", "true");
		String propertyName = e.getProperty().getName();
		// Only the first entry of the change set is read; the dispatch assumes one changed value
		// per event.
		ChangeData cd = e.getChangeSet()[0];
		Object newValue = cd.getNewValue();
		if ("isqueryset".equals(propertyName)) {
			this.querysetChanged(newValue);
		} else if ("isdefsql".equals(propertyName)) {
			this.defSQLChanged(newValue);
		} else if ("mainfield".equals(propertyName) || "linkfield".equals(propertyName) || "condition".equals(propertyName)) {
			// Edits to any of the three data-source columns rewrite the stored table information
			// through the same inherited routine.
			this.storeTableEntry();
		} else if ("isparam".equals(propertyName)) {
			this.paramsChanged(e);
		} else if ("isgroup".equals(propertyName)) {
			this.isGroupChanged(e);
		} else if ("level".equals(propertyName)) {
			this.groupLevelChanged(e);
		} else if ("isorder".equals(propertyName)) {
			this.isOrderChanged(e);
		} else if ("orderlevel".equals(propertyName)) {
			this.orderLevelChanged(e);
		} else if ("function".equals(propertyName)) {
			this.functionChanged(e);
		} else if ("outputcol".equals(propertyName)) {
			this.outputColChanged(e);
		} else if ("namefield".equals(propertyName)) {
			this.nameFieldChanged(e);
		} else if ("sortway".equals(propertyName)) {
			this.sortWayChanged(e);
		} else if ("valuetype".equals(propertyName)) {
			this.valueTypeChanged(e);
		}
	}

	@Override
	public void click(EventObject evt) {
		Control con = (Control) evt.getSource();
		// Lower-casing makes the key comparison case-insensitive, so every literal below must be
		// lower case.
		String srcCtrlKey = con.getKey().toLowerCase();
		if ("btnnew".equals(srcCtrlKey)) {
			this.clickBtnnew();
		} else if ("btnedit".equals(srcCtrlKey)) {
			this.clickBtnedit();
		} else if ("btndel".equals(srcCtrlKey)) {
			this.clickBtndel();
		} else if ("btn_ok".equals(srcCtrlKey)) {
			this.returnData();
		} else if ("btn_test".equals(srcCtrlKey)) {
			this.queryTest();
		} else if ("btn_viewsql".equals(srcCtrlKey)) {
			this.viewSQL();
		}
	}

	/**
	 * 点击查询测试
	 */
	@Override
	protected void queryTest() {
		try {
			// Two SQL texts are built: the parameterised one (true) is executed as the test, and
			// the output one (false) is only stored once the test passes.
			String paramSql = this.generateSQL(true);
			String outputSql = this.generateSQL(false);
			try {
				String dbkey = "PHM";
				TreeNode root = this.getRootNode();
				TreeNode mainTableNode = (TreeNode) root.getChildren().get(0);
				// The database route defaults to "PHM"; if the first child of the tree root has
				// "@" in its text, the key is the part after "@" up to the first space, e.g.
				// "orders@ABC o" gives "ABC".
				if (mainTableNode.getText().contains("@")) {
					dbkey = mainTableNode.getText().split("@")[1].split(" ")[0];
				}
				DBRoute dbRoute = DBRoute.of(dbkey);
				this.executeQuery(dbRoute, paramSql);
			} catch (Exception e) {
				// Wraps only execution failures; the outer catch wraps them again, so the user
				// sees the execution message nested inside the test-failed message.
				throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("执行SQL失败：%s", "DesignEigenQueryPlugin_0", "mmc-phm-formplugin", new Object[0])),
						new Object[] { e.getMessage() });
			}
			this.getModel().setValue("sql_tag", paramSql);
			this.getModel().setValue("outputsql_tag", outputSql);
			// Set after the two setValue calls, so the flag ends as "false" even if those writes
			// raise change events that set it to "true".
			this.getPageCache().put("ischange", "false");
			this.getView().showMessage(ResManager.loadKDString("查询测试成功", "DesignEigenQueryPlugin_1", "mmc-phm-formplugin", new Object[0]));
		} catch (Exception e) {
			// Any failure, including one while generating the SQL, clears both stored SQL texts,
			// so returnData keeps refusing until a later test succeeds.
			this.logger.error(e);
			this.getModel().setValue("sql_tag", "");
			this.getModel().setValue("outputsql_tag", "");
			throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("查询测试未通过：%s", "DesignEigenQueryPlugin_2", "mmc-phm-formplugin", new Object[0])),
					new Object[] { e.getMessage() });
		}
	}

	/**
	 * 生成SQL
	 */
	@Override
	protected String generateSQL(boolean isParamSQL) {
		StringBuilder sql = new StringBuilder();
		// The flag picks between the designer path and the hand-written SQL path; both append into
		// the same builder.
		boolean isQuerySet = (boolean) this.getModel().getValue("isqueryset");
		if (isQuerySet) {
			//是否使用查询器
			this.constractFieldSQL(sql, isParamSQL);
		} else {
			//是否自定义sql
			this.constractSQLByDef(sql, isParamSQL);
		}
		return sql.toString();
	}

	/**
	 * 保存数据
	 */
	@Override
	protected void returnData() {
		Map<String, String> returnData = new HashMap<String, String>();
		// 1.验证sql检查是否执行成功
		String ischange = this.getPageCache().get("ischange");
		boolean isApproveCheck = this.isApproveCheck();
		// Both conditions are needed: a non-empty sql_tag shows a test once passed, and "ischange"
		// not being "true" shows nothing was edited since.
		if (isApproveCheck && !StringUtils.equals("true", ischange)) {
			returnData.put("sql", (String) this.getModel().getValue("sql_tag"));
			// 2.保存表单上的数据到存储字段
			returnData.put("storevalue_tag", this.saveFormData());
			this.getView().returnDataToParent(returnData);
			this.getView().close();
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请先测试查询配置是否正确", "DesignEigenQueryPlugin_3", "mmc-phm-formplugin", new Object[0]));
		}
	}

	/**
	 * 是否通过审核检查
	 */
	@Override
	protected boolean isApproveCheck() {
		String sql = (String) this.getModel().getValue("sql_tag");
		// Only the presence of the stored SQL is checked; queryTest writes it on success and
		// blanks it on failure, which makes a non-empty value mean "tested".
		if (StringUtils.isEmpty(sql)) {
			return false;
		}
		return true;
	}

	/**
	 * 保存表单数据到存储字段
	 */
	private String saveFormData() {
		// 节点Id -> key, 表单数据 -> value
		Map<String, Map<String, Object>> cellsDataMap = new HashMap<String, Map<String, Object>>();
		// Holds the form state; it is wrapped as {nodeid: cellData} before serialising, giving a
		// single-entry JSON object.
		Map<String, Object> cellData = new HashMap<String, Object>();
		Object isQuerySet = this.getModel().getValue("isqueryset");
		Object isDefSql = this.getModel().getValue("isdefsql");
		Object sql = this.getModel().getValue("sql_tag");
		cellData.put("isqueryset", isQuerySet);
		cellData.put("isdefsql", isDefSql);
		cellData.put("sql_tag", sql);
		
		DynamicObjectCollection termEntryCol = this.getModel().getEntryEntity("termentry");
		
		// Condition rows are copied into plain maps column by column, so the JSON carries only
		// these seven columns and not the row sequence.
		List<Map<String,Object>>  termEntryList = new ArrayList<Map<String,Object>>(termEntryCol.size());
		for(int i =0; i<termEntryCol.size();i++) {
			DynamicObject entry = termEntryCol.get(i);
			Map<String,Object>  map = new HashMap<String,Object>();
			map.put("field", entry.get("field"));
			map.put("term", entry.get("term"));
			map.put("valuetype", entry.get("valuetype"));
			map.put("value", entry.get("value"));
			map.put("linkterm", entry.get("linkterm"));
			map.put("leftterm", entry.get("leftterm"));
			map.put("rightterm", entry.get("rightterm"));
			termEntryList.add(map);
		}
		
		
		cellData.put("termentry", termEntryList);
		
		Object linkInfo = this.getModel().getValue("linkinfo_tag");
		cellData.put("linkinfo_tag", linkInfo);
		Object params = this.getModel().getValue("params_tag");
		cellData.put("params_tag", params);
		Object groupInfo = this.getModel().getValue("groupinfo_tag");
		cellData.put("groupinfo_tag", groupInfo);
		Object orderInfo = this.getModel().getValue("orderinfo_tag");
		cellData.put("orderinfo_tag", orderInfo);
		Object functionInfo = this.getModel().getValue("functioninfo_tag");
		cellData.put("functioninfo_tag", functionInfo);
		Object defSql = this.getModel().getValue("defsql_tag");
		cellData.put("defsql_tag", defSql);
		Object outputInfo = this.getModel().getValue("outputinfo_tag");
		cellData.put("outputinfo_tag", outputInfo);
		Object outputSql = this.getModel().getValue("outputsql_tag");
		cellData.put("outputsql_tag", outputSql);
		Object nameInfo = this.getModel().getValue("nameinfo_tag");
		cellData.put("nameinfo_tag", nameInfo);
		Object descInfo = this.getModel().getValue("descinfo_tag");
		cellData.put("descinfo_tag", descInfo);
		// The node id restored from the earlier snapshot is reused, so saving again overwrites the
		// same key; a new design with no cached id gets a fresh UUID.
		String nodeid = this.getPageCache().get("nodeid");
		if (StringUtils.isEmpty(nodeid)) {
			nodeid = this.getUUID();
		}
		cellsDataMap.put(nodeid, cellData);
		return JSONObject.toJSONString(cellsDataMap);
	}

	/**
	 * 构造表单数据
	 */
	private void constractFormData(String formData) {
		// With no snapshot, the form keeps the defaults and the tree built in afterCreateNewData.
		if (StringUtils.isEmpty(formData)) { // 空处理
			return;
		}
		Map<String, Object> map = JSONObject.parseObject(formData, Map.class);
		String valueInfo = "";
		// Iterates all entries but keeps only the last key and value, which matches the
		// single-entry map saveFormData writes.
		for (Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Object> entry = it.next();
			this.getPageCache().put("nodeid", entry.getKey()); // 获取key
			valueInfo = entry.getValue().toString(); // 获取value
		}
		// The node's value is parsed a second time, from its string form, into the typed model
		// used below.
		EigenCalModelInfo eigenCalModelInfo = JSONObject.parseObject(valueInfo, EigenCalModelInfo.class);
		this.getModel().setValue("isqueryset", eigenCalModelInfo.isIsqueryset());
		this.getModel().setValue("isdefsql", eigenCalModelInfo.isIsdefsql());
		this.getModel().setValue("sql_tag", eigenCalModelInfo.getSql_tag());
		this.getModel().setValue("linkinfo_tag", eigenCalModelInfo.getLinkinfo_tag());
		this.getModel().setValue("params_tag", eigenCalModelInfo.getParams_tag());
		this.getModel().setValue("groupinfo_tag", eigenCalModelInfo.getGroupinfo_tag());
		this.getModel().setValue("orderinfo_tag", eigenCalModelInfo.getOrderinfo_tag());
		this.getModel().setValue("functioninfo_tag", eigenCalModelInfo.getFunctioninfo_tag());
		this.getModel().setValue("outputinfo_tag", eigenCalModelInfo.getOutputinfo_tag());
		this.getModel().setValue("outputsql_tag", eigenCalModelInfo.getOutputsql_tag());
		this.getModel().setValue("nameinfo_tag", eigenCalModelInfo.getNameinfo_tag());
		this.getModel().setValue("descinfo_tag", eigenCalModelInfo.getDescinfo_tag());
		// The custom SQL goes to three places: the editor now, the page cache for afterBindData,
		// and the model field saved by saveFormData.
		if (eigenCalModelInfo.isIsdefsql()) {
			CodeEdit sqlarea = (CodeEdit) this.getView().getControl("sqlarea");
			sqlarea.setText(eigenCalModelInfo.getDefsql_tag());
			this.getPageCache().put("defsql", eigenCalModelInfo.getDefsql_tag());
			this.getModel().setValue("defsql_tag", eigenCalModelInfo.getDefsql_tag());
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// The grid rows are rebuilt between beginInit and endInit so that filling them in bulk is
		// done as initialisation rather than as user edits.
		model.beginInit();
		// 输出字段列表
		List<FieldEntryInfo> fieldEntryList = eigenCalModelInfo.getFieldentry();
		// A missing list becomes empty, so the grid is still cleared below and ends with no rows.
		if (fieldEntryList == null)
			fieldEntryList = new ArrayList<FieldEntryInfo>();
		TableValueSetter fieldEntryVs = new TableValueSetter(
				new String[] { "seq", "fieldname", "fieldtype", "isparam", "maintable" });
		for (int i = 0; i < fieldEntryList.size(); i++) {
			FieldEntryInfo fieldEntryInfo = fieldEntryList.get(i);
			String fieldName = fieldEntryInfo.getFieldname();
			String fieldType = fieldEntryInfo.getFieldtype();
			boolean isParam = fieldEntryInfo.isIsparam();
			String maintable = fieldEntryInfo.getMaintable();
			// The loop index is written as "seq", so rows are numbered from 0 in stored order.
			fieldEntryVs.addRow(new Object[] { i, fieldName, fieldType, isParam, maintable });
		}
		// 数据源表格
		List<TableEntryInfo> tableEntryList = eigenCalModelInfo.getTableentry();
		if (tableEntryList == null)
			tableEntryList = new ArrayList<TableEntryInfo>();
		TableValueSetter tableEntryVs = new TableValueSetter(
				new String[] { "seq", "mainfield", "linkfield", "condition" });
		for (int i = 0; i < tableEntryList.size(); i++) {
			TableEntryInfo tableEntryInfo = tableEntryList.get(i);
			String mainField = tableEntryInfo.getMainfield();
			String linkField = tableEntryInfo.getLinkfield();
			String condition = tableEntryInfo.getCondition();
			tableEntryVs
					.addRow(new Object[] { i, mainField, linkField, condition });
		}
		// 条件表格
		List<TermEntryInfo> termEntryList = eigenCalModelInfo.getTermentry();
		if (termEntryList == null)
			termEntryList = new ArrayList<TermEntryInfo>();
		TableValueSetter termEntryVs = new TableValueSetter(
				new String[] { "seq", "field", "term", "valuetype", "value", "linkterm", "leftterm", "rightterm" });
		for (int i = 0; i < termEntryList.size(); i++) {
			TermEntryInfo termEntryInfo = termEntryList.get(i);
			String field = termEntryInfo.getField();
			String term = termEntryInfo.getTerm();
			String valueType = termEntryInfo.getValuetype();
			String value = termEntryInfo.getValue();
			String linkterm = termEntryInfo.getLinkterm();
			String leftterm = termEntryInfo.getLeftterm();
			String rightterm = termEntryInfo.getRightterm();
			termEntryVs.addRow(new Object[] { i, field, term, valueType, value, linkterm, leftterm, rightterm });
		}
		// Existing rows are deleted before the batch insert; without this the restored rows would
		// be appended to whatever the grids already held.
		model.deleteEntryData("fieldentry");
		model.deleteEntryData("tableentry");
		model.deleteEntryData("termentry");
		model.batchCreateNewEntryRow("fieldentry", fieldEntryVs);
		model.batchCreateNewEntryRow("tableentry", tableEntryVs);
		model.batchCreateNewEntryRow("termentry", termEntryVs);
		model.endInit();
		// The views are refreshed after endInit so the client shows the rebuilt grids.
		this.getView().updateView("fieldentry");
		this.getView().updateView("tableentry");
		this.getView().updateView("termentry");
		// 生成数据关系树
		String linkInfo = (String) this.getModel().getValue("linkinfo_tag");
		if (StringUtils.isNotEmpty(linkInfo)) {
			// The stored link information is the serialised tree root, restored whole in place of
			// the tree built at startup.
			TreeNode root = (TreeNode) SerializationUtils.fromJsonString(linkInfo, TreeNode.class);
			
			TreeView linkTree = (TreeView) this.getView().getControl("linktree");
			linkTree.deleteAllNodes();
			linkTree.addNode(root);
			// The JSON is cached under "root", where getRootNode reads it for queryTest's
			// database-key lookup.
			this.getPageCache().put("root", linkInfo);
			List<TreeNode> children = root.getChildren();
			// Expands each first-level node so that the tables below the root are shown.
			for (TreeNode child : children) {
				linkTree.expand(child.getId());
			}
			this.getView().updateView("linktree");
		} else {
			// Without stored link information, the tree is cleared and built again as for a new
			// design.
			this.getLinkTree().deleteAllNodes();
			this.constractLinkTree();
		}
	}

}
