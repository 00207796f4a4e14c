/*
 * Lets the user build a calculation formula for one cell against one or more bill templates and
 * sends it back to the calling form. On creation it loads the templates whose ids the caller
 * passed, keeps their id-to-number and id-to-spread maps in the page cache as JSON, builds one tab
 * per template and a function tree, and locks the spread. Picking a tab reloads the spread and
 * records that template's number. Clicking a locked cell offers "number.position" in the
 * selectcell tree, and double-clicking a tree node inserts text into the formula at the cursor. OK
 * returns the raw formula, a form converted by FixTempConfigParse, and the format.
 */
package kd.mmc.phm.formplugin.bizmodel.billtemp;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.phm.common.spread.SpreadUtils;
import kd.mmc.phm.common.spread.model.CellArea;
import kd.mmc.phm.common.util.datatemp.FixTempConfigParse;
import kd.mmc.phm.formplugin.bizmodel.spread.AbstractSpreadPlugin;
import kd.mmc.phm.formplugin.bizmodel.spread.SpreadDataModel;

/**
 * 定义定数/定量表达式
 * 
 */
public class RegularTempCellSettingPlugin extends AbstractSpreadPlugin
		implements TabSelectListener, SearchEnterListener, TreeNodeClickListener {

	/**
	 * Id of the function tree's root node; search treats a focus on it like no focus.
	 */
	private static final String ROOTID = "root";
	/**
	 * The group_ and func_ prefixes tell group nodes from function nodes in one tree; the func_
	 * prefix is stripped again to get the FunctionType id back.
	 */
	private static final String PRE_GROUP = "group_";
	private static final String PRE_FUNC = "func_";

	private static final String KEY_SEARCH = "searchap1";

	private static final String KEY_FUNCTREE = "functree1";
	/**
	 * Page-cache key for the flat JSON list of function nodes only, without the root or group
	 * nodes, in seq order; initFunctionFlex writes it and search reads it.
	 */
	private static final String CACHEKEY_FUNCS = "functions";
	/**
	 * Page-cache key for the id of the function whose details are shown, so clicking the same node
	 * again does not reload them.
	 */
	private static final String CACHEKEY_FUNCID = "funcId";

	private static final String KEY_FUNCNAME = "funcname1";
	private static final String KEY_FUNCDESC = "funcdesc1";
	private static final String KEY_RETURNTYPE = "returntype1";

	private static final String CELL = "cell";
	private static final String FORMULA = "formula";
	private static final String CALCULATECONF = "calculateconf";
	private static final String FORMAT = "format";
	private static final String SELECTCELL = "selectcell";
	private static final String TABAP = "tabap";
	/**
	 * Page-cache key for a map from template id (as a string) to template number, which the OK
	 * button passes to FixTempConfigParse.
	 */
	private static final String NUMBERTOID = "numberToId";
	private static final String IDTOSPREAD = "idToSpread";
	private static final String IDTONUMBER = "idToNumber";
	/**
	 * Page-cache key for the number of the template on the active tab; it prefixes cell references
	 * taken from the spread.
	 */
	private static final String SELECTTEMP = "selectTemp";

	@Override
	public void afterCreateNewData(EventObject e) {
		// dataTempIds is read as a JSON list of ids; the other three parameters are used as
		// passed, and a null formula or format simply clears the field.
		Object templateIds = this.getView().getFormShowParameter().getCustomParam("dataTempIds");
		Object cell = this.getView().getFormShowParameter().getCustomParam("cellPosition");
		Object formula = this.getView().getFormShowParameter().getCustomParam("calculateConf");
		Object format = this.getView().getFormShowParameter().getCustomParam("format");
		Map<String, String> numberToId = new HashMap<>(8);
		Map<Object, Object> idToSpread = new HashMap<>(8);
		Map<Object, Object> idToNumberAndName = new HashMap<>(8);
		Map<Object, Object> idToNumber = new HashMap<>(8);
		if (templateIds != null) {
			// With no template ids nothing is cached and initTab gets an empty map, so no tab
			// pages are built.
			List templateIdList = SerializationUtils.fromJsonString(templateIds.toString(), List.class);
			DynamicObjectCollection dataTemps = QueryServiceHelper.query("phm_billtemp",
					"id,number,name,spreadjson_tag", new QFilter[] { new QFilter("id", "in", templateIdList) });

			for (DynamicObject dataTemp : dataTemps) {
				String number = dataTemp.getString("number");
				long id = dataTemp.getLong("id");
				String name = dataTemp.getString("name");
				String spreadJson = dataTemp.getString("spreadjson_tag");
				// Keyed by the id in text form with the number as value; the other maps use the
				// long id, but once stored as JSON their keys are read back as strings, which is
				// how tabSelected can look them up with the tab key.
				numberToId.put(Long.toString(id), number);
				idToSpread.put(id, spreadJson);
				// Tab captions are the number and name joined with no separator.
				idToNumberAndName.put(id, number + name);
				idToNumber.put(id, number);
			}
			this.getView().getPageCache().put(NUMBERTOID, SerializationUtils.toJsonString(numberToId));
			this.getView().getPageCache().put(IDTOSPREAD, SerializationUtils.toJsonString(idToSpread));
			this.getView().getPageCache().put(IDTONUMBER, SerializationUtils.toJsonString(idToNumber));
		}
		if (cell != null) {
			Label cellLabel = (Label) this.getControl(CELL);
			cellLabel.setText(cell.toString());
		}
		this.getModel().setValue(FORMULA, formula);
		this.getModel().setValue(FORMAT, format);
		// Tabs come before the spread and function setup; because the maps are HashMaps, tab order
		// follows hash order, not query order.
		initTab(idToNumberAndName);
		this.initSpreadControl();
		this.initFunctionFlex();
	}

	/**
	 * Builds tab metadata at run time: each page's key is a template id and its caption is number
	 * plus name. The first page key is kept so that tab can be made active. When the map is empty,
	 * firstKey stays null and the control is left untouched.
	 */
	private void initTab(Map<Object, Object> idToNumberAndName) {
		TabAp tabap = new TabAp();
		tabap.setKey(TABAP);
		tabap.setName(new LocaleString(TABAP));
		tabap.setGrow(0);
		tabap.setCanSlide(true);
		int row = 0;
		String firstKey = null;
		for (Map.Entry<Object, Object> entry : idToNumberAndName.entrySet()) {
			String pageKey = entry.getKey().toString();
			if (row == 0) {
				firstKey = pageKey;
			}
			String pageName = entry.getValue().toString();
			TabPageAp tabPageAp = new TabPageAp();
			tabPageAp.setKey(pageKey);
			tabPageAp.setName(new LocaleString(pageName));
			tabap.getItems().add(tabPageAp);
			row++;
		}
		if (firstKey != null) {
			Tab tabAp = (Tab) this.getControl(TABAP);
			tabAp.activeTab(firstKey);
			Map features = tabap.createControl();
			this.getView().updateControlMetadata(TABAP, features);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// The selectcell tree shares the tree-click handler with the function tree; the handlers
		// tell them apart by the control key or the func_ prefix.
		super.registerListener(e);
		// 注册按钮事件
		this.addClickListeners("btnok");
		// 注册函数过滤文本框回车事件
		Search search = (Search) this.getControl(KEY_SEARCH);
		search.addEnterListener(this);
		TreeView funcTree = (TreeView) this.getControl(KEY_FUNCTREE);
		funcTree.addTreeNodeClickListener(this);
		TreeView selectCell = (TreeView) this.getControl(SELECTCELL);

		selectCell.addTreeNodeClickListener(this);

		Tab tab = (Tab) this.getControl(TABAP);
		tab.addTabSelectListener(this);
	}

	@Override
	protected String getSpreadKey() {
		return "spreadap";
	}

	@Override
	protected SpreadDataModel getSpreadDataModelService() {
		// 添加单元格双击事件
		return new SpreadDataModel(this, this.getSpreadKey()) {
			@Override
			public void cellIsLocked(SpreadEvent event) {
				// Handles a click on a locked cell: the row and column come from the invoke
				// parameters under "values" as r and c, and the call returns quietly if any level
				// is missing.
				Spread spread = (Spread) event.getSource();
				SpreadPostDataInfo data = spread.getPostDataInfo();
				LinkedHashMap<String, Object> invokeParams = data.getInvokeParams();
				if (invokeParams == null) {
					return;
				}
				LinkedHashMap<String, Object> value = (LinkedHashMap<String, Object>) invokeParams.get("values");
				if (value == null) {
					return;
				}
				Object r = value.get("r");
				Object c = value.get("c");
				if (r == null || c == null) {
					return;
				}
				// xy2Pos takes the column first, then the row.
				String pos = SpreadUtils.xy2Pos(Integer.parseInt(c.toString()), Integer.parseInt(r.toString()));

				String selectTemp = RegularTempCellSettingPlugin.this.getView().getPageCache().get(SELECTTEMP);

				// The reference is the active tab's template number, a dot, and the cell position;
				// it becomes the node id, and the position alone is the node's text.
				String selectCell = selectTemp + '.' + pos;

				TreeNode treeNode = new TreeNode("", selectCell, pos);

				TreeView selectCellTree = (TreeView) RegularTempCellSettingPlugin.this.getControl(SELECTCELL);
				// The selectcell tree holds one node at a time: each click replaces the previous
				// cell.
				selectCellTree.deleteAllNodes();
				selectCellTree.addNode(treeNode);
			}

		};
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
		case "btnok":
			// The raw formula is returned as calculateconf and the converted one as formula; the
			// conversion gets the cached id-to-number map, or an empty map when no templates were
			// passed.
			String formula = (String) this.getModel().getValue(FORMULA);

			String numberToIdStr = getPageCache().get(NUMBERTOID);
			Map<String, String> numberToId = new HashMap<>(8);
			if (StringUtils.isNotEmpty(numberToIdStr)) {
				numberToId = SerializationUtils.fromJsonString(numberToIdStr, Map.class);
			}
			String hideFormula = FixTempConfigParse.validitionFormat(formula, numberToId);
			Object format = this.getModel().getValue(FORMAT);
			Map returnData = new HashMap<>(8);
			returnData.put(CALCULATECONF, formula);
			returnData.put(FORMAT, format);
			returnData.put(FORMULA, hideFormula);
			this.getView().returnDataToParent(returnData);
			this.getView().close();
			break;
		default:
			break;
		}
	}

	/**
	 * Inserts text into the formula at the cursor. For the function tree, only func_ nodes count:
	 * the id after the prefix is matched against the common functions and that function's
	 * definition is inserted. For the selectcell tree, the node id, the "number.position"
	 * reference, is inserted as it is.
	 */
	public void treeNodeDoubleClick(TreeNodeEvent evt) {
		TreeView treeView = (TreeView) evt.getSource();
		String nodeId = String.valueOf(evt.getNodeId());
		if (KEY_FUNCTREE.equals(treeView.getKey())) {
			if (nodeId.startsWith(PRE_FUNC)) {
				nodeId = nodeId.substring(PRE_FUNC.length());
				FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
				for (FunctionType functionType : functionTypes.getFunctionTypes()) {
					if (nodeId.equals(functionType.getId())) {
						String def = functionType.getDef();
						// 将函数定义中的"number[]"参数替换为空格
						def = def.replaceAll("number\\[\\]", " ");
						insertExpression(treeView.getKey(), def);
					}
				}
			}
		} else if (SELECTCELL.equals(treeView.getKey())) {
			insertExpression(treeView.getKey(), nodeId);
		}
	}

	public void treeNodeClick(TreeNodeEvent evt) {
		String nodeId = String.valueOf(evt.getNodeId());
		// Only function nodes show details; group, root and selectcell nodes are ignored.
		if (nodeId.startsWith(PRE_FUNC)) {
			String funcId = nodeId.substring(PRE_FUNC.length());
			IPageCache pageCache = getPageCache();
			if (!StringUtils.equals(funcId, pageCache.get(CACHEKEY_FUNCID))) {
				showFuncInfo(funcId);
				pageCache.put(CACHEKEY_FUNCID, funcId);
			}
		}
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		String searchText = searchEnterEvent.getText();
		List<TreeNode> funcTreeNodes = getFuncTreeNodes();
		TreeView treeView = (TreeView) getControl(KEY_FUNCTREE);
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		int beginIndex = 0;
		// beginIndex ends one past the first node that is, or is a child of, the focused node.
		// Example: list sum, min, max, avg with focus func_min gives 2, so max and avg are tried
		// before sum and min. With no match it equals the list size and only the second loop runs.
		if (focusNodeId != null && !ROOTID.equals(focusNodeId)) {
			for (TreeNode funcTreeNode : funcTreeNodes) {
				beginIndex++;
				if (focusNodeId.equals(funcTreeNode.getParentid()) || focusNodeId.equals(funcTreeNode.getId())) {
					break;
				}
			}
		}
		// 先检索beginIndex之后
		for (int i = beginIndex; i < funcTreeNodes.size(); i++) {
			TreeNode treeNode = funcTreeNodes.get(i);
			if (isSearchNode(treeNode, searchText)) {
				treeView.showNode(treeNode.getParentid());
				treeView.focusNode(treeNode);
				treeView.treeNodeClick("", treeNode.getId());
				return;
			}
		}
		// 再检索beginIndex之前
		for (int i = 0; i < beginIndex; i++) {
			TreeNode treeNode = funcTreeNodes.get(i);
			if (isSearchNode(treeNode, searchText)) {
				treeView.showNode(treeNode.getParentid());
				treeView.focusNode(treeNode);
				treeView.treeNodeClick("", treeNode.getId());
				return;
			}
		}
	}

	/**
	 * Builds suggestions for the search box: names that contain the text, then ids with func_
	 * stripped whose prefixed id contains it. A node matching both ways is listed twice, and blank
	 * text gives null rather than an empty list.
	 */
	public List<String> getSearchList(SearchEnterEvent evt) {
		String searchText = evt.getText();
		if (StringUtils.isBlank(searchText)) {
			return null;
		}

		List<String> searchList = new ArrayList<>();
		// 获取功能的名称，以及函数的id进行判断
		List<TreeNode> funcTreeNodes = getFuncTreeNodes();
		// 如果名称中含有文本，则需要加入联想范围
		for (TreeNode funcTreeNode : funcTreeNodes) {
			String text = funcTreeNode.getText();
			if (containsIgnoreCase(text, searchText)) {
				searchList.add(text);
			}
		}
		for (TreeNode funcTreeNode : funcTreeNodes) {
			String id = funcTreeNode.getId();
			if (containsIgnoreCase(id, searchText)) {
				searchList.add(id.substring(PRE_FUNC.length()));
			}
		}
		return searchList;
	}

	private List<TreeNode> getFuncTreeNodes() {
		IPageCache pageCache = getPageCache();
		String funcsJson = pageCache.get(CACHEKEY_FUNCS);
		// Before initFunctionFlex has filled the cache, this yields an empty list, so search finds
		// nothing.
		return StringUtils.isBlank(funcsJson) ? Collections.emptyList()
				: SerializationUtils.fromJsonStringToList(funcsJson, TreeNode.class);

	}

	/**
	 * Unlike getSearchList, the id is matched after stripping func_, so only the function's own id
	 * counts.
	 */
	private boolean isSearchNode(TreeNode treeNode, String searchText) {
		return containsIgnoreCase(treeNode.getText(), searchText)
				|| containsIgnoreCase(treeNode.getId().substring(PRE_FUNC.length()), searchText);
	}

	private boolean containsIgnoreCase(String source, String searchStr) {
		// A blank source or search text never matches; otherwise both sides are lower-cased before
		// the substring test.
		if (StringUtils.isBlank(source) || StringUtils.isBlank(searchStr)) {
			return false;
		}
		return source.toLowerCase().contains(searchStr.toLowerCase());
	}

	private void initSpreadControl() {

		// Items added here join the library's default list, so context-menu copy, cut, paste,
		// sort, filter and comments are hidden along with the defaults.
		List<String> defaultHiddenMenuItems = SpreadUtils.getDefaultHiddenMenuItems();
		defaultHiddenMenuItems.add("copy");
		defaultHiddenMenuItems.add("cut");
		defaultHiddenMenuItems.add("pasteOptions");
		defaultHiddenMenuItems.add("filter");
		defaultHiddenMenuItems.add("sort");
		defaultHiddenMenuItems.add("insertComment");
		defaultHiddenMenuItems.add("pasteAll");
		defaultHiddenMenuItems.add("pasteFormula");
		defaultHiddenMenuItems.add("pasteValues");
		defaultHiddenMenuItems.add("pasteFormatting");
		defaultHiddenMenuItems.add("pasteValuesFormatting");
		defaultHiddenMenuItems.add("pasteFormulaFormatting");

		List<String> defaultLockToolbarItems = SpreadUtils.getDefaultLockToolbarItems();
		// 锁定工具栏
		this.getSpreadContainer().lockToolbarItems(true, defaultLockToolbarItems);
		// 隐藏部分右键菜单隐藏
		this.getSpreadContainer().hideContextMenuItems(defaultHiddenMenuItems, true);

		// 关闭工具栏
		this.getSpreadContainer().closeToolbar();

		// 锁定所有单元格
		CellArea cellArea = new CellArea();
		// The lock covers a block from row 0, column 0 with rc and cc of 1000; tabSelected repeats
		// the same lock after each spread rebuild.
		cellArea.setR(0);
		cellArea.setC(0);
		cellArea.setCc(1000);
		cellArea.setRc(1000);
		this.getSpreadContainer().lockCell(cellArea);
	}

	/**
	 * Builds a three-level tree: root, groups, functions. Only the group with id "Set" is kept,
	 * and only if visible. Functions are sorted by seq and attached to their group node, and a
	 * group is added to the root only if it received a function. The flat list of function nodes
	 * goes to the page cache for search.
	 */
	private void initFunctionFlex() {
		TreeNode root = new TreeNode("", ROOTID,
				ResManager.loadKDString("全部函数", "RegularTempCellSettingPlugin_0", "mmc-phm-formplugin"));
		root.setChildren(new ArrayList<>());
		root.setIsOpened(Boolean.TRUE);
		FunctionTypes commonFuncs = FunctionTypes.getCommonFuncs();

		List<FunctionGroup> functionGroups = commonFuncs.getFunctionGroups();

		// A function whose group was filtered out finds no node in groupId2TreeNode and is skipped
		// below.
		functionGroups = functionGroups.stream().filter(functionGroup1 -> "Set".equals(functionGroup1.getId()))
				.collect(Collectors.toList());
		functionGroups.sort(Comparator.comparingInt(FunctionGroup::getSeq));

		Map<String, TreeNode> groupId2TreeNode = Maps.newLinkedHashMapWithExpectedSize(functionGroups.size());
		for (FunctionGroup functionGroup : functionGroups) {
			if (!functionGroup.isVisible()) {
				continue;
			}

			TreeNode groupNode = new TreeNode();
			String groupId = functionGroup.getId();
			groupNode.setId(PRE_GROUP + groupId);
			groupNode.setText(functionGroup.getName().getLocaleValue());
			groupNode.setParentid(ROOTID);

			groupId2TreeNode.put(groupId, groupNode);
		}

		List<FunctionType> functionTypes = commonFuncs.getFunctionTypes();
		List<TreeNode> funcTreeNodes = Lists.newArrayListWithExpectedSize(functionTypes.size());

		// Sorting by seq here sets the order of the cached list, which is the order search walks.
		functionTypes.sort(Comparator.comparingInt(FunctionType::getSeq));
		for (FunctionType functionType : functionTypes) {
			TreeNode groupNode = groupId2TreeNode.get(functionType.getGroupId());
			if (groupNode == null) {
				continue;
			}

			// 集合下只保留sum、min、max、avg函数
			if (PRE_GROUP.concat("Set").equals(groupNode.getId())
					&& !Arrays.asList("sum", "min", "max", "avg").contains(functionType.getId().trim())) {
				continue;
			}

			TreeNode funcNode = new TreeNode();
			funcNode.setId(PRE_FUNC + functionType.getId());
			funcNode.setText(functionType.getName().getLocaleValue());
			funcNode.setParentid(groupNode.getId());
			groupNode.addChild(funcNode);

			funcTreeNodes.add(funcNode);
		}
		for (Map.Entry<String, TreeNode> entry : groupId2TreeNode.entrySet()) {
			TreeNode groupNode = entry.getValue();
			if (groupNode.getChildren().isEmpty()) {
				continue;
			}

			root.addChild(groupNode);
		}
		TreeView treeView = (TreeView) this.getControl(KEY_FUNCTREE);
		treeView.addNode(root);
		// 将 treeNodes 放入缓存中
		getPageCache().put("functions", SerializationUtils.toJsonString(funcTreeNodes));
	}

	private void setFormulaValue(Object c, Object r) {
		String pos = SpreadUtils.xy2Pos(Integer.parseInt(c.toString()), Integer.parseInt(r.toString()));
		String expression = (String) getModel().getValue(FORMULA);

		int cursorIndex = pos.length();
		if (StringUtils.isEmpty(expression)) {
			// 空内容，直接拼接
			expression = pos;
		} else {
			int textPos = getCursorIndex("functree1", expression);
			expression = insertCharacter(expression, pos, textPos);
			cursorIndex = textPos + pos.length();
		}
		setCursorIndex(cursorIndex);
		getModel().setValue(FORMULA, expression);
	}

	/**
	 * Scans every common function for the id; a match fills the name label with its definition,
	 * the return-type label with a localized prefix plus the type, and the description field.
	 */
	private void showFuncInfo(String funcId) {
		FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
		for (FunctionType functionType : functionTypes.getFunctionTypes()) {
			if (funcId.equals(functionType.getId())) {
				setFuncInfo(functionType.getDef(), ResManager.loadKDString("返回值：", "RegularTempCellSettingPlugin_1",
						"mmc-phm-formplugin") + functionType.getReturnType());
				getModel().setValue(KEY_FUNCDESC, analyzingDesc(functionType.getDesc().getLocaleValue()));
			}
		}
	}

	private void setFuncInfo(String funcName, String returnType) {
		((Label) this.getControl(KEY_FUNCNAME)).setText(funcName);
		((Label) this.getControl(KEY_RETURNTYPE)).setText(returnType);
	}

	/**
	 * Splits the description at each literal two-character backslash-n sequence and joins the
	 * pieces with real newlines. Example: "a\nb" gives lines "a" and "b". The loop stops when the
	 * marker sits at index 0, so text starting with it, or left after two markers in a row, is
	 * kept unsplit; a blank tail is dropped.
	 */
	private String analyzingDesc(String desc) {
		List<String> descLines = new ArrayList<>(10);

		String temp = desc;
		int index = temp.indexOf("\\n");
		while (index > 0) {
			String tempLine = temp.substring(0, index);
			descLines.add(tempLine);
			// A marker at the very end leaves nothing after it, so temp becomes empty and the loop
			// ends.
			if (index < temp.length() - 2) {
				temp = temp.substring(index + 2);
			} else {
				temp = "";
			}
			index = temp.indexOf("\\n");
		}

		if (StringUtils.isNotBlank(temp)) {
			descLines.add(temp);
		}

		String tempDesc = StringUtils.join(descLines.toArray(), '\n');
		return tempDesc;
	}

	private void insertExpression(String controlKey, String insertStr) {
		IDataModel model = getModel();
		String text = (String) model.getValue(FORMULA);
		String expression = getExpression(controlKey, text, insertStr);
		model.setValue(FORMULA, expression);
	}

	/**
	 * Empty or blank text is replaced by the inserted string. Otherwise the string goes in at the
	 * cursor reported for the control. Example: "sum()" with the cursor at 4 and "A1" inserted
	 * gives "sum(A1)", cursor 6. Either way the client cursor is moved to just after the
	 * insertion.
	 */
	private String getExpression(String controlKey, String text, String insertStr) {
		String expression = text;
		int cursorIndex;
		if (StringUtils.isBlank(text)) {
			expression = insertStr;
			cursorIndex = insertStr.length();
		} else {
			// 获取焦点位置
			int pos = getCursorIndex(controlKey, text);
			expression = insertCharacter(expression, insertStr, pos);
			cursorIndex = pos + insertStr.length();
		}
		setCursorIndex(cursorIndex);
		return expression;
	}

	/**
	 * Reads the client view state of the given control. If it has a "focus" map, the position
	 * comes from that map's "formula" entry; otherwise from an entry named after the control. Any
	 * missing entry, or a state that is not a map, falls back to the end of the text, so the text
	 * is appended.
	 */
	private int getCursorIndex(String controlKey, String text) {// 获取焦点
		IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		Object viewState = proxy.getViewState(controlKey);
		// viewState可能为此结构: {"focus":{"formula":"test"},"cursor":{},"uiAPI":{}}
		if (viewState instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) viewState;
			Object focusResult = map.get("focus");
			if (focusResult instanceof Map) {
				Map<String, Object> focusMap = (Map<String, Object>) focusResult;
				return (int) focusMap.getOrDefault(FORMULA, text.length());
			} else {
				return (int) map.getOrDefault(controlKey, text.length());
			}
		} else {
			return text.length();
		}
	}

	private String insertCharacter(String expression, String insertStr, int pos) {
		// 位置超出字符串长度时追加到末尾
		int length = expression.length();
		// A position past the end is clamped to the length, so the string is appended.
		if (length < pos) {
			pos = length;
		}
		StringBuilder sb = new StringBuilder(expression);
		sb.insert(pos, insertStr);
		return sb.toString();
	}

	/**
	 * Sends a client action that moves the caret in the formula textarea to the given index.
	 */
	private void setCursorIndex(int cursorIndex) {
		Map<String, Object> cursorMap = Maps.newLinkedHashMapWithExpectedSize(2);
		cursorMap.put("ctrlKey", FORMULA);
		cursorMap.put("cursorIndex", cursorIndex);
		IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		proxy.addAction("setTextareaCursorPosition", cursorMap);
	}

	@Override
	public void tabSelected(TabSelectEvent event) {
		// The tab key is a template id string, matching the string keys that come back from the
		// cached JSON maps.
		String tabKey = event.getTabKey();
		String idToNumberStr = getView().getPageCache().get(IDTONUMBER);
		String idToSpreadStr = getView().getPageCache().get(IDTOSPREAD);

		if (StringUtils.isNotEmpty(idToNumberStr)) {
			Map<Object, Object> idToNumber = SerializationUtils.fromJsonString(idToNumberStr, Map.class);
			String selectTempNumber = (String) idToNumber.get(tabKey);
			// If the id is not in the map, null is stored and later cell references lose their
			// template number.
			getView().getPageCache().put(SELECTTEMP, selectTempNumber);
		}

		if (StringUtils.isNotEmpty(idToSpreadStr)) {
			Map<Object, Object> idToSpread = SerializationUtils.fromJsonString(idToSpreadStr, Map.class);
			String spreadJson = (String) idToSpread.get(tabKey);
			// The spread is rebuilt from the selected template's stored JSON, and the cells are
			// locked again afterwards so the new sheet carries the same lock as the first one.
			this.getSpreadContainer().rebuildSpread(spreadJson);
		}

		CellArea cellArea = new CellArea();
		cellArea.setR(0);
		cellArea.setC(0);
		cellArea.setCc(1000);
		cellArea.setRc(1000);
		this.getSpreadContainer().lockCell(cellArea);
	}

}
