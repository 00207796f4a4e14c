/*
 * Backs a dialog that edits one table-line rule made of a sum(...) math expression and an
 * equal(source, target) condition. On creation it loads the precision and target line from the
 * caller's custom parameters. It builds three trees: functions, source columns taken from the
 * template's field entries, and target columns from a passed map. It also caches the source
 * name-to-cell and cell-to-type maps in the page cache. Focus events record which text box is
 * active, and double-clicking a tree node inserts text at that box's cursor. OK checks both
 * expressions against the maps, swaps display names for mapped ids, and returns the joined string
 * and precision to the parent.
 */
package kd.mmc.phm.formplugin.bizmodel.billtemp;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FireFocusEvent;
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.mmc.phm.common.util.datatemp.FormulaParseUtils;
import kd.mmc.phm.common.util.datatemp.FormulaValiditionUtils;

/**
 * Search over the function tree, clicks and double-clicks on all three trees, and focus on the two
 * expression boxes all come through this one plugin.
 */
public class TableLineSettingPlugin extends AbstractFormPlugin implements SearchEnterListener, TreeNodeClickListener,
        InputFocusListener {
	private static final Log logger = LogFactory.getLog(TableLineSettingPlugin.class);
	/** 根节点ID */
	private static final String ROOTID = "root";
	/** 分组前缀 */
	private static final String PRE_GROUP = "group_";
	/** 函数前缀 */
	private static final String PRE_FUNC = "func_";
	/** 查询框 */
	private static final String KEY_SEARCH = "searchap";
	/** 分录行配置 */
	private static final String KEY_TARGETLINE = "targetline";
	/** 数据类型 */
	private static final String KEY_TARGETTYPE = "targetType";
	/** 来源模板id */
	private static final String KEY_SOURCETEMPID = "sourceTempId";
	/** 函数树 */
	private static final String KEY_FUNCTREE = "functree";
	/** 来源分录表列树 */
	private static final String KEY_SOURCELINETREE = "sourcelinetree";
	/** 目标分录表列树 */
	private static final String KEY_TARGETLINETREE = "targetlinetree";
	/** 函数名 */
	private static final String KEY_FUNCNAME = "funcname";
	/** 函数描述 */
	private static final String KEY_FUNCDESC = "funcdesc";
	/** 返回类型 */
	private static final String KEY_RETURNTYPE = "returntype";
	/** 数学表达式 */
	private static final String KEY_FORMULA = "formula";
	/** 条件表达式 */
	private static final String KEY_CONDITION = "condition";
	/** 确认按钮 */
	private static final String KEY_BTNOK = "btnok";

	/**
	 * Key of the clear button, registered for click events in registerListener.
	 */
	private static final String KEY_BTN_CLEAR = "btn_clear";

	/**
	 * Page cache key for the JSON list of function leaf nodes written by initFuncTree and read
	 * back by getFuncTreeNodes for searching.
	 */
	private static final String CACHEKEY_FUNCS = "functions";

	/**
	 * Page cache key for the function id, without its prefix, whose details are on screen, so a
	 * repeated click on the same function does nothing.
	 */
	private static final String CACHEKEY_FUNCID = "funcId";
	/**
	 * sum
	 */
	private static final String KEY_SUM = "sum";
	/**
	 * equal
	 */
	private static final String KEY_EQUAL = "equal";
	/**
	 * 精确位数
	 */
	private static final String FORMAT = "format";
	/**
	 * 来源模板映射
	 */
	private static final String SOURCE_TREE_MAP = "sourceTreeMap";
	/**
	 * 目标模板映射
	 */
	private static final String TARGET_TREE_MAP = "targetTreeMap";
	/**
	 * 来源模板映射字段类型
	 */
	private static final String SOURCE_TYPE_MAP = "sourceTypeMap";
	/**
	 * 编辑表达式控件标识
	 */
	private static final String EDIT_CONTROL_AP = "editControlAp";
	/**
	 * 操作符
	 */
	private static final Set<String> OPERATION_LIST = Sets.newHashSet(",", "+", "-", "*", "/");

	/**
	 * Both expression boxes get focus listeners so inputFocus can record which one the user is
	 * editing; double-click insertion goes to that recorded box.
	 */
	@Override
	public void initialize() {
		super.initialize();
		TextEdit formula = this.getControl(KEY_FORMULA);
		formula.addInputFocusListener(this);
		TextEdit condition = this.getControl(KEY_CONDITION);
		condition.addInputFocusListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The caller passes format, targetline, targetType, sourceTempId, targetTreeMap as JSON
		// text and, when editing an existing rule, expressionAll.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		IDataModel model = this.getModel();
		model.setValue(FORMAT, formShowParameter.getCustomParam(FORMAT));
		model.setValue(KEY_TARGETLINE, formShowParameter.getCustomParam(KEY_TARGETLINE));
		this.getPageCache().put(KEY_TARGETTYPE, (String) formShowParameter.getCustomParam(KEY_TARGETTYPE));
		String expressionAll = (String) this.getView().getFormShowParameter().getCustomParam("expressionAll");
		// expressionAll uses the layout written by validateAndReturnData,
		// expression&formula&condition&conditionFormula, so part 0 is the user's math text and
		// part 2 the user's condition; the mapped parts 1 and 3 are rebuilt on OK and not
		// reloaded.
		if (StringUtils.isNotBlank(expressionAll)) {
			String[] split = expressionAll.split("&");
			model.setValue(KEY_FORMULA, split[0]);
			model.setValue(KEY_CONDITION, split[2]);
		}
		this.initFuncTree();
		Long sourceTempId = (Long) formShowParameter.getCustomParam(KEY_SOURCETEMPID);
		// The target map is parsed here only to build its tree; validateAndReturnData parses the
		// same parameter again instead of reading a cache.
		Map targetTreeMap = (Map) JSONObject.parseObject((String) formShowParameter.getCustomParam(TARGET_TREE_MAP),
				Map.class);
		this.initLineTree(sourceTempId);
		initTargetLineTree(targetTreeMap);
		// The condition box is the default insertion target until inputFocus records another box.
		this.getPageCache().put(EDIT_CONTROL_AP, KEY_CONDITION);
	}

	/**
	 * Builds a one-level tree under a root; each child's id and text are the map key, so a
	 * double-click inserts the key itself. A null map leaves the tree empty.
	 */
	private void initTargetLineTree(Map<String, String> targetTreeMap) {
		if (targetTreeMap == null) {
			return;
		}
		// 创建树根节点
		TreeNode root = new TreeNode("", ROOTID, ResManager.loadKDString("全部", "TableLineSettingPlugin_0", "mmc-phm-formplugin", new Object[0]));
		root.setIsOpened(true);
		List<TreeNode> childs = new ArrayList<>(targetTreeMap.size());
		for (Map.Entry<String, String> entry : targetTreeMap.entrySet()) {
			TreeNode node = new TreeNode(ROOTID, entry.getKey(), entry.getKey());
			childs.add(node);
		}
		root.setChildren(childs);
		TreeView treeView = this.getControl(KEY_TARGETLINETREE);
		treeView.addNode(root);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Placeholder function name with an empty return type until a function node is clicked.
		this.setFuncInfo(ResManager.loadKDString("请选择函数", "TableLineSettingPlugin_1", "mmc-phm-formplugin", new Object[0]), "");

	}

	@Override
	public void registerListener(EventObject e) {
		// One listener serves all three trees, so the click handlers tell them apart by tree key
		// or by node id prefix.
		super.registerListener(e);
		Search search = (Search) this.getControl(KEY_SEARCH);
		search.addEnterListener(this);
		TreeView funcTree = this.getControl(KEY_FUNCTREE);
		funcTree.addTreeNodeClickListener(this);
		TreeView sourceLineTree = this.getControl(KEY_SOURCELINETREE);
		sourceLineTree.addTreeNodeClickListener(this);
		TreeView targetLineTree = this.getControl(KEY_TARGETLINETREE);
		targetLineTree.addTreeNodeClickListener(this);
		this.addClickListeners(KEY_BTNOK, KEY_BTN_CLEAR);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (KEY_BTNOK.equals(key)) {
			this.validateAndReturnData();
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// Only function leaves, whose ids carry the func_ prefix, react to a single click; root,
		// group and column nodes are ignored.
		String nodeId = String.valueOf(evt.getNodeId());
		if (nodeId.startsWith(PRE_FUNC)) {
			// 选中函数点
			// 展示函数信息
			String funcId = nodeId.substring(PRE_FUNC.length());
			IPageCache pageCache = this.getPageCache();
			// 已经记录过
			if (StringUtils.equals(funcId, pageCache.get(CACHEKEY_FUNCID))) {
				return;
			}
			this.showFuncInfo(funcId);
			// Recorded after the details are shown so the next click on the same leaf is skipped.
			pageCache.put(CACHEKEY_FUNCID, funcId);
		}
	}

	@Override
	public void treeNodeDoubleClick(TreeNodeEvent evt) {
		// Routing: source columns go to either box, target columns only to the condition box,
		// equal only to the condition box and sum only to the math box. Function templates such as
		// "sum( )" are inserted with a space between the brackets for the user to fill in.
		String editControlAp = this.getPageCache().get(EDIT_CONTROL_AP);
		if (StringUtils.isBlank(editControlAp)) {
			this.getView().showTipNotification(ResManager.loadKDString("先选择编辑框在进行操作","TableLineSettingPlugin_2","mmc-phm-formplugin",new Object[0]));
			return;
		}
		TreeView treeView = (TreeView) evt.getSource();
		String nodeId = String.valueOf(evt.getNodeId());
		if (KEY_SOURCELINETREE.equals(treeView.getKey())) {
			// 选中来源分录表列树
			this.insertExpression(treeView.getKey(), nodeId, editControlAp);

		} else if (KEY_TARGETLINETREE.equals(treeView.getKey())) {
			// 选中目标分录表列树
			// 只能用于条件输入
			if (KEY_FORMULA.equals(editControlAp)) {
				this.getView().showTipNotification(ResManager.loadKDString("目标单元列只能用于条件表达式","TableLineSettingPlugin_3","mmc-phm-formplugin",new Object[0]));
				return;
			}
			this.insertExpression(treeView.getKey(), nodeId, editControlAp);

		} else if (nodeId.startsWith(PRE_FUNC)) {
			// 选中函数点击插入函数
			nodeId = nodeId.substring(PRE_FUNC.length());
			// Group and root nodes of the function tree reach this branch only if their id starts
			// with func_, which none does, so double-clicking them does nothing.
			if (KEY_EQUAL.equals(nodeId)) {
				// 条件函数只能插入条件表达式
				if (KEY_CONDITION.equals(editControlAp)) {
					this.insertExpression(treeView.getKey(), KEY_EQUAL + "( )", editControlAp);
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("条件函数只能用于条件表达式","TableLineSettingPlugin_4","mmc-phm-formplugin",new Object[0]));
				}
			} else if (KEY_SUM.equals(nodeId)) {
				if (KEY_CONDITION.equals(editControlAp)) {
					this.getView().showTipNotification(ResManager.loadKDString("集合函数只能用于数学表达式","TableLineSettingPlugin_5","mmc-phm-formplugin",new Object[0]));
					return;
				}
				this.insertExpression(treeView.getKey(), KEY_SUM + "( )", editControlAp);
			}
		}
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		// 当前输入内容
		String searchText = searchEnterEvent.getText();
		// 当前页面函数列表
		List<TreeNode> funcTreeNodes = this.getFuncTreeNodes();
		// 搜索节点
		TreeView treeView = this.getControl(KEY_FUNCTREE);
		// 根据当前焦点，开始搜索，结束位置
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		// beginIndex ends one past the first leaf whose id or parent id equals the focused node.
		// With leaves [func_sum, func_equal], focus on func_sum gives 1, so func_equal is tried
		// first and the scan wraps to func_sum. Focus on group_condition gives 2, so only the
		// wrap-around loop runs. No focus or root gives 0, and an unmatched focus reaches the list
		// size.
		int beginIndex = 0;

		// 求出index
		if (focusNodeId != null && !ROOTID.equals(focusNodeId)) {
			for (TreeNode funcTreeNode : funcTreeNodes) {
				// 找到当前选中之后的一个节点
				beginIndex++;
				if (!focusNodeId.equals(funcTreeNode.getParentid()) && !focusNodeId.equals(funcTreeNode.getId())) {
					continue;
				}
				break;
			}
		}

		// begin - end 查找
		for (int i = beginIndex; i < funcTreeNodes.size(); i++) {
			TreeNode treeNode = funcTreeNodes.get(i);
			if (this.isSearchNode(treeNode, searchText)) {
				// 找到指定节点
				treeView.showNode(treeNode.getParentid());
				// Focusing the match makes it the start point for the next Enter press, so
				// repeated presses cycle through matches.
				treeView.focusNode(treeNode);
				// 补全
				treeView.treeNodeClick("", treeNode.getId());
				return;
			}
		}

		// 循环，start - begin 查找
		for (int i = 0; i < beginIndex; i++) {
			TreeNode treeNode = funcTreeNodes.get(i);
			if (this.isSearchNode(treeNode, searchText)) {
				// 找到指定节点
				treeView.showNode(treeNode.getParentid());
				treeView.focusNode(treeNode);
				// 补全
				treeView.treeNodeClick("", treeNode.getId());
				return;
			}
		}
	}

	@Override
	public List<String> getSearchList(SearchEnterEvent evt) {
		// 当前要查询的内容
		String searchText = evt.getText();
		// Blank input returns null rather than an empty list.
		if (StringUtils.isBlank(searchText)) {
			return null;
		}
		List<String> searchList = new ArrayList<>();
		List<TreeNode> funcTreeNodes = this.getFuncTreeNodes();
		// Leaves matching by display text add their text; leaves matching by id add the id without
		// the func_ prefix, while the test itself runs on the full id. A leaf can therefore be
		// listed twice, once by text and once by id.
		for (TreeNode funcTreeNode : funcTreeNodes) {
			String text = funcTreeNode.getText();
			if (this.containsIgnoreCase(text, searchText)) {
				searchList.add(text);
			}
		}
		for (TreeNode funcTreeNode : funcTreeNodes) {
			String id = funcTreeNode.getId();
			if (this.containsIgnoreCase(id, searchText)) {
				searchList.add(id.substring(PRE_FUNC.length()));
			}
		}
		return searchList;
	}

	/**
	 * Checks run in order: precision, presence, condition, math. The first failure stops the
	 * method before returnDataToParent, so the dialog stays open.
	 */
	private void validateAndReturnData() {
		BigDecimal format = (BigDecimal) this.getModel().getValue(FORMAT);
		// Only negative values are rejected; zero passes, and intValue below drops any fraction.
		if (BigDecimal.ZERO.compareTo(format) > 0) {
			this.getView().showTipNotification(ResManager.loadKDString("小数点精确位数需录入正整数。","TableLineSettingPlugin_6","mmc-phm-formplugin",new Object[0]));
			return;
		}
		// 获取表达式
		String expression = (String) this.getModel().getValue(KEY_FORMULA);
		String condition = (String) this.getModel().getValue(KEY_CONDITION);

		if (StringUtils.isBlank(expression) || StringUtils.isBlank(condition)) {
			this.getView().showTipNotification(ResManager.loadKDString("条件表达式和数学表达式需全部录入。","TableLineSettingPlugin_7","mmc-phm-formplugin",new Object[0]));
			return;
		}


		// 校验条件表达式如 equal("表名列名","目标列名")
		String conditionFormula = "";
		// These pieces are the text before and after the first comma; the mapped names are
		// substituted into them, so any spaces and brackets the user typed survive into the mapped
		// condition.
		String[] conditionStr = condition.split(",");
		// Filled by initLineTree during creation.
		Map sourceTreeMap = (Map) JSONObject.parseObject(this.getPageCache().get(SOURCE_TREE_MAP), Map.class);
		Map targetTreeMap = (Map) JSONObject
				.parseObject((String) this.getView().getFormShowParameter().getCustomParam(TARGET_TREE_MAP), Map.class);
		// 解析条件表达式
		try {
			// Trace: "equal(A1_Price, Qty)" leaves "A1_Price, Qty)" after equal(, giving params
			// ["A1_Price", " Qty)"], sourceCol "A1_Price" and targetCol "Qty". With {A1_Price: A1}
			// and {Qty: B2} the mapped condition is "equal(A1" + "," + " B2)" = "equal(A1, B2)".
			// Only two arguments are read; a third leaves params[1] without ")" and fails the end
			// check.
			String[] split = condition.split(KEY_EQUAL + "\\(");
			// 来源分录表列，目标分录表单元列
			String[] params = split[1].trim().split(",");
			// 校验来源分录表列名是否存在。
			String sourceCol = params[0].trim();
			// 结尾校验
			boolean endFlag = params[1].trim().endsWith(")");
			if (!endFlag) {
				this.getView().showErrorNotification(ResManager.loadKDString("条件表达式有语法错误。","TableLineSettingPlugin_8","mmc-phm-formplugin",new Object[0]));
				return;
			}
			String targetCol = params[1].trim().substring(0, params[1].trim().length() - 1).trim();
			if (!sourceTreeMap.containsKey(sourceCol)) {
				this.getView().showErrorNotification(ResManager.loadKDString("条件表达式中关联模板列：\"","TableLineSettingPlugin_9","mmc-phm-formplugin",new Object[0]).concat(sourceCol).concat(ResManager.loadKDString("\"无法识别，请更改。","TableLineSettingPlugin_10","mmc-phm-formplugin",new Object[0])));
				return;
			}
			String value = sourceTreeMap.get(sourceCol).toString();
			// replace swaps every occurrence of the name within that piece.
			conditionFormula = conditionFormula + conditionStr[0].replace(sourceCol, value) + ",";

			if (!targetTreeMap.containsKey(targetCol)) {
				this.getView().showErrorNotification(ResManager.loadKDString("条件表达式中目标模板列：\"","TableLineSettingPlugin_11","mmc-phm-formplugin",new Object[0]).concat(targetCol).concat(ResManager.loadKDString("\"无法识别，请更改。","TableLineSettingPlugin_10","mmc-phm-formplugin",new Object[0])));
				return;
			}
			String value1 = targetTreeMap.get(targetCol).toString();
			conditionFormula = conditionFormula + conditionStr[1].replace(targetCol, value1);
		} catch (Exception e) {

			// Runtime failures in the parsing, such as text without equal( making split[1] out of
			// range or a null map, are logged and reported as a syntax error.
			logger.info("phm表列设置条件表达式:".concat(e.getMessage()));

			this.getView().showErrorNotification(ResManager.loadKDString("条件表达式有语法错误。","TableLineSettingPlugin_8","mmc-phm-formplugin",new Object[0]));
			return;
		}

		// 校验公式 sum(A_a+B_b+B_b+"12"+"0.213")
		String formula = this.validitionFormat(expression, sourceTreeMap);
		// validitionFormat throws KDBizException instead of notifying, so on a math error nothing
		// from here on runs and no data is returned.
		expression = expression.concat("&").concat(formula).concat("&").concat(condition).concat("&")
				.concat(conditionFormula);
		// 数据回传
		Map<String, Object> returnMap = new HashMap<>(2);
		// The & separators in this combined string are what afterCreateNewData splits on when the
		// dialog is opened again with expressionAll.
		returnMap.put(KEY_FORMULA, expression);
		returnMap.put(FORMAT, format.intValue());
		this.getView().returnDataToParent(returnMap);
		this.getView().close();
	}

	/**
	 * 校验数学公式，返回替换中文字段后的字符串
	 * 
	 * @param expression
	 *            数学表达式
	 * @param sourceTreeMap
	 *            来源模板数据
	 */
	private String validitionFormat(String expression, Map sourceTreeMap) {
		// Only text after the first sum( is used; anything before it is dropped from the rebuilt
		// formula, and text after a second sum( lands in split[2] and is ignored. Without sum(
		// split[1] throws and becomes a syntax error.
		String[] split = expression.split("sum\\(");
		String formula = "sum(";
		// 结尾校验
		boolean endFlag;
		try {
			endFlag = split[1].trim().endsWith(")");
		}catch (Exception e){
			throw new KDBizException(ResManager.loadKDString("数学表达式有语法错误。","TableLineSettingPlugin_12","mmc-phm-formplugin",new Object[0]));
		}
		if (!endFlag) {
			throw new KDBizException(ResManager.loadKDString("数学表达式有语法错误。","TableLineSettingPlugin_12","mmc-phm-formplugin",new Object[0]));
		}
		// inner is everything between the first sum( and the final ")".
		String inner = split[1].trim().substring(0, split[1].trim().length() - 1).trim();

		List<String> formulaList = new ArrayList<>();
		// 变量解析
		FormulaParseUtils.getFormulaList(inner, formulaList, OPERATION_LIST, true);
		// 公式做校验
		for (String value : formulaList) {
			// Operators and numbers are kept as they are; any other token must be a source column
			// name and is replaced by its cell id, with tokens joined without spaces. Example: if
			// "sum(A1_Price + A2_Tax)" parses to A1_Price, +, A2_Tax with map {A1_Price: A1,
			// A2_Tax: A2}, the result is sum(A1+A2).
			String key;
			if (OPERATION_LIST.contains(value)) {
				key = value;
			} else if (FormulaValiditionUtils.isNumber(value)) {
				key = value;
			} else {
				if (!sourceTreeMap.containsKey(value)) {
					throw new KDBizException(ResManager.loadKDString("数学表达式中关联模板列：\"","TableLineSettingPlugin_13","mmc-phm-formplugin",new Object[0]).concat(value).concat(ResManager.loadKDString("\"无法识别，请更改。","TableLineSettingPlugin_10","mmc-phm-formplugin",new Object[0])));
				}
				key = sourceTreeMap.get(value).toString();
			}
			formula = formula.concat(key);
		}
		formula = formula.concat(")");
		// 用配置的数学表达式解析出来的列，做值的校验
		String[] variables;
		try {
			// Runs on the mapped formula, so the variables are cell ids, the same keys used in
			// sourceTypeMap.
			variables = FormulaEngine.extractVariables(formula);
		} catch (FormulaException formulaException) {
			throw new KDBizException(ResManager.loadKDString("数学表达式有语法错误： ","TableLineSettingPlugin_14","mmc-phm-formplugin",new Object[0])
					+ (formulaException.getCause() == null ? formulaException.getMessage()
							: formulaException.getCause().getMessage()));
		} catch (Exception exception) {
			throw new KDBizException(ResManager.loadKDString("数学表达式有语法错误： ","TableLineSettingPlugin_14","mmc-phm-formplugin",new Object[0]) + exception.getMessage());
		}
		Map sourceTypeMap = (Map) JSONObject.parseObject(this.getPageCache().get(SOURCE_TYPE_MAP), Map.class);
		// Each variable's field type must equal the targetType string the caller passed, compared
		// as cached text.
		for (String variable : variables) {
			if (!this.getPageCache().get(KEY_TARGETTYPE).equals(sourceTypeMap.get(variable))) {
				throw new KDBizException(ResManager.loadKDString("目标单元列的字段类型与数学表达式中选择的","TableLineSettingPlugin_15","mmc-phm-formplugin",new Object[0]).concat(variable)
						.concat(ResManager.loadKDString("列字段类型不一致。","TableLineSettingPlugin_16","mmc-phm-formplugin",new Object[0])));
			}
		}
		return formula;
	}

	/**
	 * controlKey names the tree whose client view state supplies the cursor; editControlAp names
	 * the box that is read and written.
	 */
	private void insertExpression(String controlKey, String insertStr, String editControlAp) {
		IDataModel model = this.getModel();
		String text = (String) model.getValue(editControlAp);
		String expression = this.getExpression(controlKey, text, insertStr, editControlAp);
		model.setValue(editControlAp, expression);
	}

	private String getExpression(String controlKey, String text, String insertStr, String editControlAp) {
		String expression = text;
		int cursorIndex;
		// A blank box is replaced by the inserted text, with the cursor at its end.
		if (StringUtils.isBlank(text)) {
			// 当前文本框没值
			// 直接插入
			expression = insertStr;
			cursorIndex = insertStr.length();
		} else {
			// 获取当前光标位置
			int pos = getCursorIndex(controlKey, text, editControlAp);
			expression = insertCharacter(expression, insertStr, pos);
			// Example: text "sum( )" with cursor 4 and insertStr "A1_Price" gives "sum(A1_Price )"
			// and a new cursor of 4 + 8 = 12.
			cursorIndex = pos + insertStr.length();
		}
		// 设置光标位置
		setCursorIndex(cursorIndex, editControlAp);
		return expression;
	}

	/**
	 * 向值中间插入插入的内容
	 */
	private String insertCharacter(String expression, String insertStr, int pos) {
		int length = expression.length();
		// Positions past the end are clamped so the text is appended; "abc" with pos 7 becomes
		// "abc" followed by insertStr.
		if (length < pos) {
			pos = length;
		}
		StringBuilder sb = new StringBuilder(expression);
		sb.insert(pos, insertStr);
		return sb.toString();
	}

	/**
	 * 获取当前光标位置
	 */
	private int getCursorIndex(String controlKey, String text, String editControlAp) {
		IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
		// The view state is read for controlKey; if it is a Map, the entry under editControlAp is
		// looked up inside its "focus" Map when present, otherwise in the Map itself.
		Object viewState = proxy.getViewState(controlKey);
		if (viewState instanceof Map) {
			// 多行输入框返回的结果为Map
			Map map = (Map) viewState;
			Object focusResult = map.get("focus");
			if (focusResult instanceof Map) {
				// 光标所在返回的结果为Map
				Map focusMap = (Map) focusResult;
				return (Integer) focusMap.getOrDefault(editControlAp, text.length());
			} else {
				return (Integer) map.getOrDefault(editControlAp, text.length());
			}
		}
		// 默认返回最后的位置
		return text.length();
	}

	private void setCursorIndex(int cursorIndex, String ctrlKey) {
		// A linked map keeps ctrlKey before cursorIndex in the payload of the
		// setTextareaCursorPosition action.
		Map<String, Object> cursorMap = Maps.newLinkedHashMapWithExpectedSize(2);
		cursorMap.put("ctrlKey", ctrlKey);
		cursorMap.put("cursorIndex", cursorIndex);

		IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
		proxy.addAction("setTextareaCursorPosition", cursorMap);
	}

	private void showFuncInfo(String funcId) {
		// Only equal and sum have texts; any other id leaves the labels and description unchanged.
		if (KEY_EQUAL.equals(funcId)) {
			// 条件函数，获取指定数据集所有数据
			this.setFuncInfo("equal(obj1，obj2)", ResManager.loadKDString("返回值：obj[]", "TableLineSettingPlugin_17", "mmc-phm-formplugin", new Object[0]));
			this.getModel().setValue(KEY_FUNCDESC, ResManager.loadKDString("1.函数描述：获取满足条件的所有数据 \n", "TableLineSettingPlugin_18", "mmc-phm-formplugin", new Object[0])
					+ ResManager.loadKDString("2.函数格式：equal(obj1,obj2) \n", "TableLineSettingPlugin_19", "mmc-phm-formplugin", new Object[0])
					+ ResManager.loadKDString("3.函数参数：obj1, 作为条件的关联模版单元列，obj2, 作为条件的目标模版单元列  \n", "TableLineSettingPlugin_20", "mmc-phm-formplugin", new Object[0])
					+ ResManager.loadKDString("4.举例：equal(关联模版单元列，目标模版单元列) 返回 关联单元列与目标单元列该行值相等的所有数据", "TableLineSettingPlugin_21", "mmc-phm-formplugin", new Object[0]));
		} else if (KEY_SUM.equals(funcId)) {
			// 集合函数，合计指定列
			this.setFuncInfo("sum(obj)", ResManager.loadKDString("返回值：number", "TableLineSettingPlugin_22", "mmc-phm-formplugin", new Object[0]));
			this.getModel().setValue(KEY_FUNCDESC, ResManager.loadKDString("1.函数描述：合计符合条件表达式的所有数据该列之和 \n", "TableLineSettingPlugin_23", "mmc-phm-formplugin", new Object[0])
					+ ResManager.loadKDString("2.函数格式：sum(obj) \n", "TableLineSettingPlugin_24", "mmc-phm-formplugin", new Object[0])
					+ ResManager.loadKDString("3.函数参数：obj, 合计的关联模版单元列  \n", "TableLineSettingPlugin_25", "mmc-phm-formplugin", new Object[0])
					+ ResManager.loadKDString("4.举例：sum(关联模版单元列) 返回 符合条件表达式的所有关联模版数据该单元列之和", "TableLineSettingPlugin_26", "mmc-phm-formplugin", new Object[0]));
		}
	}

	/**
	 * 判断是否是搜索节点
	 */
	private boolean isSearchNode(TreeNode treeNode, String searchText) {
		// Cutting off func_ is valid for every cached node, because getFuncTreeNodes returns only
		// function leaves built with that prefix.
		return this.containsIgnoreCase(treeNode.getText(), searchText)
				|| this.containsIgnoreCase(treeNode.getId().substring(PRE_FUNC.length()), searchText);
	}

	/**
	 * 忽略大小写判断是否包含
	 * 
	 * @param str
	 *            要判断的字符
	 * @param searchStr
	 *            查询条件
	 */
	private boolean containsIgnoreCase(String str, String searchStr) {
		// Blank on either side means no match, so a blank search finds nothing.
		if (StringUtils.isBlank(str) || StringUtils.isBlank(searchStr)) {
			return false;
		}
		return str.toLowerCase().contains(searchStr.toLowerCase());
	}

	/**
	 * 获取页面缓存的树节点信息
	 */
	private List<TreeNode> getFuncTreeNodes() {
		IPageCache pageCache = this.getPageCache();
		// Before initFuncTree has cached the list, an empty list is returned; each call
		// deserializes a fresh copy.
		String str = pageCache.get(CACHEKEY_FUNCS);
		return StringUtils.isBlank(str) ? Collections.emptyList()
				: SerializationUtils.fromJsonStringToList(str, TreeNode.class);
	}

	private void initFuncTree() {
		// 创建树根节点
		TreeNode root = new TreeNode("", ROOTID, ResManager.loadKDString("全部函数", "TableLineSettingPlugin_27", "mmc-phm-formplugin", new Object[0]));
		root.setChildren(new ArrayList<>());
		root.setIsOpened(true);
		// 创建组及组节点
		Map<String, TreeNode> groupId2TreeNode = Maps.newLinkedHashMapWithExpectedSize(2);
		// 构造集合函数分组节点
		TreeNode treeNode = new TreeNode();
		// Group ids become group_Set and group_condition; the condition group reuses KEY_CONDITION
		// as its id.
		String groupId = "Set";
		treeNode.setId(PRE_GROUP + groupId);
		treeNode.setText(ResManager.loadKDString("集合函数", "TableLineSettingPlugin_28", "mmc-phm-formplugin", new Object[0]));
		treeNode.setParentid(ROOTID);
		groupId2TreeNode.put(groupId, treeNode);

		// 构造条件函数分组节点
		TreeNode conditionTreeNode = new TreeNode();
		String conditionGroupId = KEY_CONDITION;
		conditionTreeNode.setId(PRE_GROUP + conditionGroupId);
		conditionTreeNode.setText(ResManager.loadKDString("条件函数", "TableLineSettingPlugin_29", "mmc-phm-formplugin", new Object[0]));
		conditionTreeNode.setParentid(ROOTID);
		groupId2TreeNode.put(conditionGroupId, conditionTreeNode);

		// Only leaves are collected, in the order sum then equal; search walks this order.
		List<TreeNode> funcTreeNodes = Lists.newArrayListWithExpectedSize(2);
		// 构造集合函数sum的树中节点
		TreeNode sumGroupNode = groupId2TreeNode.get(groupId);
		TreeNode funcNode = new TreeNode();
		funcNode.setId(PRE_FUNC + KEY_SUM);
		funcNode.setText(ResManager.loadKDString("合计", "TableLineSettingPlugin_30", "mmc-phm-formplugin", new Object[0]));
		funcNode.setParentid(treeNode.getId());
		sumGroupNode.addChild(funcNode);
		funcTreeNodes.add(funcNode);

		// 构造条件函数equal的树中节点
		TreeNode conditionGroupNode = groupId2TreeNode.get(conditionGroupId);
		TreeNode conditionFuncNode = new TreeNode();
		conditionFuncNode.setId(PRE_FUNC + KEY_EQUAL);
		conditionFuncNode.setText(ResManager.loadKDString("等值过滤", "TableLineSettingPlugin_31", "mmc-phm-formplugin", new Object[0]));
		conditionFuncNode.setParentid(conditionTreeNode.getId());
		conditionGroupNode.addChild(conditionFuncNode);
		funcTreeNodes.add(conditionFuncNode);

		// 添加组和组中树节点
		for (Map.Entry<String, TreeNode> entry : groupId2TreeNode.entrySet()) {
			TreeNode groupNode = entry.getValue();
			// Groups without functions are left out of the tree; here each group has one.
			if (groupNode.getChildren().isEmpty()) {
				continue;
			}
			root.addChild(groupNode);
		}
		// 树中添加根节点内容
		TreeView treeView = this.getControl(KEY_FUNCTREE);
		treeView.addNode(root);
		this.getPageCache().put(CACHEKEY_FUNCS, SerializationUtils.toJsonString(funcTreeNodes));

	}

	private void initLineTree(Long tempId) {
		// 创建树根节点
		TreeNode root = new TreeNode("", ROOTID, ResManager.loadKDString("全部", "TableLineSettingPlugin_0", "mmc-phm-formplugin", new Object[0]));
		root.setIsOpened(true);
		// 根据模板id找模板配置ID
		// 获取来源表分录信息
		ORM orm = ORM.create();
		// Stays 0 if no template row matches; with several rows the last one's tempconf wins.
		long tempConfigId = 0;
		DataSet tempConf = orm.queryDataSet("phm_queryBilltemp", "phm_billtemp", "tempconf",
				new QFilter[]{new QFilter("id", "=", tempId)});
		try {
			for (Row tempC : tempConf) {
				tempConfigId = tempC.getLong(0);
			}
		} finally {
			if (tempConf != null) {
				tempConf.close();
			}
		}
		DataSet dataSet = orm.queryDataSet("phm_queryBilltempSet", "phm_billtemp_set",
				"fieldentryentity.fieldcellpo fieldcellpo, fieldentryentity.fieldcellname name, fieldentryentity.fieldtype type, fieldentryentity.cellcol cellcol",
				new QFilter[]{new QFilter("id", "=", tempConfigId)});
		try {
			// 表名_分录列
			List<TreeNode> childs = new ArrayList<>();
			// New entries are merged into any maps already cached for this page.
			Map sourceTreeMap = (Map) JSONObject.parseObject(this.getPageCache().get(SOURCE_TREE_MAP), Map.class);
			sourceTreeMap = sourceTreeMap == null ? new HashMap<>(10) : sourceTreeMap;
			Map sourceTypeMap = (Map) JSONObject.parseObject(this.getPageCache().get(SOURCE_TYPE_MAP), Map.class);
			sourceTypeMap = sourceTypeMap == null ? new HashMap<>(10) : sourceTypeMap;
			for (Row row : dataSet) {
				// 拼接名称，添加树中
				if (StringUtils.isBlank(row.getString(0))){
					this.getView().showErrorNotification(ResManager.loadKDString("来源模版表列未进行设置。","TableLineSettingPlugin_32","mmc-phm-formplugin",new Object[0]));
					return;
				}
				// Example: cell id "A1" with name "Price" gives "A1_Price"; a blank name gives
				// "A1_Null".
				String treeNodeName = row.getString(0).trim().concat("_")
						.concat(StringUtils.isBlank(row.getString(1)) ? "Null" : row.getString(1).trim());
				childs.add(new TreeNode(ROOTID, treeNodeName, treeNodeName));
				// 来源表名_列名 = 映射id
				sourceTreeMap.put(treeNodeName, row.getString(0).trim());
				sourceTypeMap.put(row.getString(0).trim(), row.getString(2).trim());

			}
			this.getPageCache().put(SOURCE_TREE_MAP, JSONObject.toJSONString(sourceTreeMap));
			this.getPageCache().put(SOURCE_TYPE_MAP, JSONObject.toJSONString(sourceTypeMap));
			root.setChildren(childs);
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		// 树中添加根节点内容
		TreeView treeView = this.getControl(KEY_SOURCELINETREE);
		treeView.addNode(root);
	}

	private void setFuncInfo(String funcName, String returnType) {
		((Label) this.getControl(KEY_FUNCNAME)).setText(funcName);
		((Label) this.getControl(KEY_RETURNTYPE)).setText(returnType);
	}

	@Override
	public void inputFocus(FireFocusEvent fireFocusEvent) {
		TextEdit textEdit = (TextEdit) fireFocusEvent.getSource();
		this.getPageCache().put(EDIT_CONTROL_AP, textEdit.getKey());

	}
}
