/*
 * Drives the edit form of a target definition bill, where addtype "1" is a single target and "2"
 * is a multiple target. For a single target, picking an eigenvalue loads its data tables into the
 * "table" combo and caches each table's field list in the page cache under "filed". Picking a
 * table then builds the dimension tree from that cache, and saveDimension stores the checked nodes
 * in dimension_tag before Save or Submit. The operator buttons edit the "formual" text at the
 * cursor, and the formula button opens a modal formula dialog whose result comes back through
 * closedCallBack. The data-exception condition works the same way through its own dialog, and
 * changing the check rate asks before it clears the stored formula.
 */
package kd.mmc.phm.formplugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;

/**
 * 指标定义编辑插件
 */
public class TargetdefineEdit extends AbstractBillPlugIn implements TreeNodeCheckListener {

    /**
     * Maps each operator button key to the text it inserts. The map is static, so every instance
     * of this plugin shares it, and it is filled in afterBindData. Until then it is empty and
     * click ignores the operator buttons. "formual" must never be a key here, or click would treat
     * the formula button as an operator.
     */
    private static Map<String, String> fomualMap = new HashMap<String, String>();

    /**
     * Holds the ids of the function types that getFuncsXML keeps for the formula dialog. With no
     * entries, every common function type is removed.
     */
    private static final String[] supportMethod = {};

    /**
     * Each key listed here must also be a key of fomualMap, or be handled by name in click, for
     * its button to have any effect.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("dataunusualcondition", "add", "leftbracket", "rightbracket", "ride", "rudece", "divsion", "max", "min", "num", "sum", "avg", "formual");

        TreeView treeView = this.getControl("dimensiontree");
        // treeNodeCheck does nothing. The checked nodes are read from the tree state only in
        // saveDimension.
        treeView.addTreeNodeCheckListener(this);
    }

    /**
     * Only a new bill takes addtype from the show parameter. A bill loaded from storage keeps its
     * stored addtype.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        setAddType();
    }

    /**
     * Any parameter value other than "2", including a missing one, gives "1".
     */
    private void setAddType() {
        Object type = this.getView().getFormShowParameter().getCustomParam("addtype");
        if ("2".equals(type)) {
            this.getModel().setValue("addtype", "2");
        } else {
            this.getModel().setValue("addtype", "1");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The map must be filled here, before the user can press any operator button.
        setFomualMapValue();
        setVisiableAndMul();
    }

    /**
     * Multiple targets hide the eigenvalue, table and dimension panels. A single target makes
     * eigenvalue and table mandatory.
     */
    private void setVisiableAndMul() {
        if (!isOneTarget()) {
            this.getView().setVisible(false, "eigenvalue", "table", "dimflex", "signflex");
        } else {
            BasedataEdit eigenvalue = this.getControl("eigenvalue");
            eigenvalue.setMustInput(true);
            ComboEdit table = this.getControl("table");
            table.setMustInput(true);
        }
    }

    /**
     * Reads the show parameter, not the model field addtype, so a form opened without the
     * parameter counts as a single target.
     */
    private boolean isOneTarget() {
        Object type = this.getView().getFormShowParameter().getCustomParam("addtype");
        if ("2".equals(type)) {
            return false;
        }
        return true;
    }

    @Override
    public void afterLoadData(EventObject e) {

    }

    /**
     * 获得选中的节点
     */
    private List<String> getCheckDimensionNodes() {
        // dimension_tag holds the Base64-serialized list of node ids that saveDimension wrote. A
        // null or empty value gives an empty list.
        Object dimension = this.getModel().getValue("dimension_tag");
        List<String> checkedNodes = new ArrayList(8);
        if (dimension != null && !dimension.toString().isEmpty()) {

            // Must deserialize to a list of strings, because setTreeView matches field node ids
            // against it.
            checkedNodes = (List<String>) SerializationUtils.deSerializeFromBase64(dimension.toString());

        }
        return checkedNodes;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The keys are checked in this order: the condition button, then any fomualMap key, then
        // the formula button.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("dataunusualcondition".equals(key)) {
            //弹出异常数据规则页面，page传输的对象
            Object value = this.getModel().getValue("dataunusualrules_tag");
            // The stored rule data and the current rule kind are sent so the dialog can show what
            // was saved before.
            Object rule = this.getModel().getValue("dataunusualrule");
            openDataunusualRulePage(value, rule);
        } else if (fomualMap.containsKey(key)) {
            String formulaText = fomualMap.get(key);
            // A pressed function is cached under "key" so that closedCallBack can apply it again
            // after the formula dialog returns. An operator or bracket is inserted once only.
            if (isFunction(formulaText)) {
                this.getPageCache().put("key", formulaText);
            }
            if (!StringUtils.isBlank(formulaText)) {
                insertExpression(key, "formual", formulaText);
            }
        } else if ("formual".equals(key)) {
            //	单个指标：指标字段 多个指标：子指标。
            String formual_old = "";
            // oldformual_tag holds the raw JSON that the formula dialog returned last time. It is
            // sent back so the dialog reopens with that formula.
            Object formual = this.getModel().getValue("oldformual_tag");
            // For a single target this is the dimension tree JSON cached by setTreeView. It is
            // null until a table has been chosen.
            String treeRoot = this.getView().getPageCache().get("treeRoot");
            if (formual != null && !StringUtils.isBlank(formual.toString())) {
                formual_old = formual.toString();
            }
            String name = ResManager.loadKDString("特征值", "TargetdefineEdit_0", "mmc-phm-formplugin", new Object[0]);
            List<String> list = new ArrayList<String>(8);
            if (!isOneTarget()) {
                Object value = this.getModel().getValue("checkrate");
                if (value == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择考核频率。", "TargetdefineEdit_6", "mmc-phm-formplugin", new Object[0]));
                    return;
                }
                // Only a value that contains a comma is split. For example ",1,2," gives the list
                // [1, 2], and the empty parts are skipped. A value without a comma leaves the list
                // empty, so getTarget matches no sub-target.
                if (value.toString().contains(",")) {
                    String[] split = value.toString().split(",");
                    for (String s : split) {
                        if (!s.isEmpty()) {
                            list.add(s);
                        }
                    }
                }
                name = ResManager.loadKDString("单个指标", "TargetdefineEdit_5", "mmc-phm-formplugin", new Object[0]);
                getTargetTree(list);
                // getTargetTree has just replaced "treeRoot", so it is read again. From here on,
                // the cache holds the sub-target tree instead of the dimension tree.
                treeRoot = this.getView().getPageCache().get("treeRoot");
            }
            showFormulaForm(formual_old, name, treeRoot, "formual");
        }
    }

    /**
     * Builds a root with id "-1" and one child per matching sub-target: the id is the number, the
     * text is the name and the data is the target id. For example, the value "T01,Output" gives id
     * "T01" and text "Output". Any failure is rethrown as a KDBizException that carries the
     * original message.
     */
    private void getTargetTree(List<String> list) {
        try {
            Map<String, String> targetMap = getTarget(list);
            //说明有子指标  设置子指标的树节点
            TreeNode root = new TreeNode("", "-1", ResManager.loadKDString("单个指标", "TargetdefineEdit_5", "mmc-phm-formplugin", new Object[0]));
            root.setIsOpened(true);
            for (Map.Entry<String, String> mapEntry : targetMap.entrySet()) {
                String key = mapEntry.getKey();
                String value = mapEntry.getValue();
                String[] split = value.split(",");
                TreeNode targetNode = new TreeNode();
                targetNode.setParentid("-1");
                targetNode.setId(split[0]);
                targetNode.setText(split[1]);
                targetNode.setData(key);
                root.addChild(targetNode);
            }
            this.getView().getPageCache().put("treeRoot", JSONUtils.toString(root));
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * Rebuilds the table combo items and the dimension tree from the stored eigenvalue and table
     * each time data is bound.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //只在单指标且已选择特征值时处理
        initTree();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change row is read, which fits the header fields handled here.
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        if ("eigenvalue".equals(name)) {
            if (newValue != null) {
                // When the eigenvalue is cleared, nothing runs, so the table and its combo items
                // are kept.
                Object pkValue = ((DynamicObject) newValue).getPkValue();
                // The table is cleared before the combo items are reloaded, so no table of the
                // previous eigenvalue is kept. The "table" change this fires has a null new value,
                // and the branch for it then does nothing.
                this.getModel().setValue("table", null);
                this.getEigenValue(pkValue);
            }

        } else if ("table".equals(name)) {
            if (newValue != null) {
                //初始化树
                setTreeView(newValue);
            }
        } else if ("dataunusualrule".equals(name)) {
            // 防止异常数据发布规则改变，条件未重新设置，给给清空，
            this.getModel().setValue("dataunusualcondition", null);
            this.getModel().setValue("dataunusualrules_tag", null);
        } else if ("dataunusualcondition".equals(name)) {
            // 防止替换值重新设置后，需要，重新选择发布规则
            this.getModel().setValue("dataunusualrules_tag", null);
        } else if ("checkrate".equals(name)) {
            //引用考核频率时
            //1、先暂时缓存考核频率
            if (oldValue != null) {
                // The old rate is cached so that setRateOldValue can restore it if the user
                // cancels. Removing it on null stops a rate from an earlier change from being
                // restored.
                this.getPageCache().put("rate", oldValue.toString());
            } else {
                this.getPageCache().remove("rate");
            }
            //2、提示是否清空公式  是：清空公式  否：恢复原考核频率
            checkrateData();
        }
    }

    /**
     * 变化考核频率 公式会被清空
     */
    private void checkrateData() {
        // The confirm appears only for a multiple target that already has a stored formula.
        // Otherwise the new rate is kept without asking, and confirmCallBack is not reached.
        if (!isOneTarget()) {
            Object value = this.getModel().getValue("oldformual_tag");
            if (value != null && !value.toString().isEmpty()) {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("checkrate", this);
                this.getView().showConfirm(ResManager.loadKDString("变化考核频率将会清空公式，请确认?", "TargetdefineEdit_7", "mmc-phm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        }
    }

    /**
     * Clears the changed flags of the rule and formula helper fields, so a change to these fields
     * alone does not count as unsaved data when the form closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //关闭时   关闭异常数据标识
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        //去除是否修改的标记
        int dataunusualrules = dataEntity.getDynamicObjectType().getProperty("dataunusualrules_tag").getOrdinal();
        dataEntity.getDataEntityState().setBizChanged(dataunusualrules, false);
        //去除是否修改的标记
        int oldfomual = dataEntity.getDynamicObjectType().getProperty("oldformual").getOrdinal();
        dataEntity.getDataEntityState().setBizChanged(oldfomual, false);

        int oldfomual_tag = dataEntity.getDynamicObjectType().getProperty("oldformual_tag").getOrdinal();
        dataEntity.getDataEntityState().setBizChanged(oldfomual_tag, false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        formOperate.getOperateKey();
        // Save and Submit are told apart by class, not by operation key. The checked nodes must be
        // written before the operation runs, or the saved bill would not contain them.
        if (formOperate instanceof Save || formOperate instanceof Submit) {
            /**
             * 保存前，将已经选择的节点存到字段
             */
            saveDimension();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        int value = result.getValue();
        // Only the callback that checkrateData raised is handled here. Any result value other than
        // 6 restores the previous rate.
        if ("checkrate".equals(callBackId)) {
            //确认则清空公式，否则恢复原考核频率
            if (value == 6) {
                //清空公式
                this.getModel().setValue("oldformual_tag", null);
                this.getModel().setValue("oldformual", null);
                this.getModel().setValue("formual", null);
            } else {
                //重新赋值考核频率
                setRateOldValue();
            }
        }
    }

    /**
     * 重新赋值
     */
    private void setRateOldValue() {
        // This is null when the rate had no old value, and the rate is then cleared.
        String rate = this.getPageCache().get("rate");
        // Setting the value between beginInit and endInit keeps propertyChanged from running for
        // the restore, so the user is not asked again. updateView then shows the restored value.
        this.getModel().beginInit();
        this.getModel().setValue("checkrate", rate);
        this.getModel().endInit();
        this.getView().updateView("checkrate");
    }

    private void saveDimension() {
        TreeView treeView = (TreeView) this.getControl("dimensiontree");
        // The ids are those of the checked tree nodes. For field nodes the id is "fieldname
        // description", the same text that setTreeView matches later.
        List<String> checkedNodes = treeView.getTreeState().getCheckedNodeIds();

        // An empty selection stores null, and getCheckDimensionNodes then returns an empty list.
        if (checkedNodes.size() != 0) {
            String checkedNode = SerializationUtils.serializeToBase64(checkedNodes);
            this.getModel().setValue("dimension_tag", checkedNode);
        } else {
            this.getModel().setValue("dimension_tag", null);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        OperationResult operationResult = e.getOperationResult();
        if (operationResult.isSuccess()) {
            // After a successful unaudit, unsubmit or submit, the tree is rebuilt so that the
            // enabled state of its field nodes follows the new bill status.
            if (formOperate instanceof UnAudit || formOperate instanceof UnSubmit || formOperate instanceof Submit) {
                initTree();
            }
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {
    }

    /**
     * 填充多表达式文本框
     *
     * @param buttonKey    按钮ID
     * @param textFieldKey 表达式文本框ID
     * @param text         填充文本
     */
    public void insertExpression(String buttonKey, String textFieldKey, String text) {
        // The cursor position is read from the field named by textFieldKey, but the result is
        // always written to "formual". Callers pass "formual" for operator buttons, so the
        // position and text come from the formula currently shown.
        int pos = getCursorIndex(buttonKey, textFieldKey);
        String expression = (String) getModel().getValue(textFieldKey);
        int cursorIndex;
        // With an empty formula, the text replaces it as it is and is not wrapped. For example,
        // "sum" on an empty field gives "sum" with the cursor at 3.
        if (StringUtils.isBlank(expression)) {
            expression = text;
            cursorIndex = text.length();
        } else {
            String insertStr = text;
            expression = insertCharacter(expression, insertStr, pos);
            // The cursor offset is pos plus the inserted text length. Because insertCharacter also
            // adds "(" and ")" around a function, this is then not the end of the wrapped text.
            cursorIndex = pos + insertStr.length();
        }
        getModel().setValue("formual", expression);
        // Tells the client to put the cursor in "formual" at cursorIndex after the new value is
        // shown.
        Map<String, Object> cursorMap = new HashMap();
        cursorMap.put("cursorIndex", cursorIndex);
        cursorMap.put("ctrlKey", "formual");
        IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        proxy.addAction("setTextareaCursorPosition", cursorMap);
    }

    /**
     * 插入字符
     */
    public String insertCharacter(String source, String str, int pos) {
        StringBuilder sb = new StringBuilder();
        source = source.trim();
        // A cursor past the end is moved to the end. For example, source "ab" with pos 5 appends
        // at position 2.
        if (source.length() < pos) {
            pos = source.length();
        }
        // A function wraps the text before the cursor as str + "(" + text + ")"; an operator or
        // bracket is inserted at the cursor. The text after the cursor is kept. Example: source
        // "a+b", str "sum", pos 3 gives "sum(a+b)"; str "*", pos 1 gives "a*+b".
        for (int i = 0; i < pos; i++) {
            sb.append(source.charAt(i));
        }
        if (isFunction(str)) {
            sb.insert(0, str + "(");
            sb.insert(sb.length(), ")");
        } else {
            sb.append(str);
        }
        sb.append(source, pos, source.length());
        return sb.toString();
    }

    /**
     * sum, avg, count, min and max are functions; +, -, *, / and the brackets are not.
     */
    private static boolean isFunction(String text) {
        // The whole string must be word characters, so an empty string is not a function.
        return text.matches("\\w+");
    }

    /**
     * 获取光标位置
     */
    public int getCursorIndex(String buttonKey, String textFieldKey) {
        // Defaults to the end of the current text, or 0 when it is blank.
        String textValue = (String) getModel().getValue(textFieldKey);
        int cursorIndex = StringUtils.isBlank(textValue) ? 0 : textValue.length();
        IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        Object listPostData = proxy.getViewState(buttonKey);
        // The client state of the button is either a map with a "focus" map keyed by field name,
        // or a map keyed directly by field name. When "focus" is present but lacks the field, the
        // default is kept and the direct key is not read.
        if ((listPostData instanceof Map)) {
            Map<String, Object> map = (Map) listPostData;
            if (map.get("focus") != null) {
                Map<String, Object> focus = (Map) map.get("focus");
                if (focus.get(textFieldKey) != null) {
                    // The position must be an Integer. Any other type fails the cast.
                    cursorIndex = ((Integer) focus.get(textFieldKey)).intValue();
                }
            } else if (map.get(textFieldKey) != null) {
                cursorIndex = ((Integer) map.get(textFieldKey)).intValue();
            }
        }
        return cursorIndex;
    }

    private void initTree() {
        // Reads the stored model field, unlike isOneTarget, which reads the show parameter.
        String addtype = (String) this.getModel().getValue("addtype");
        if ("1".equals(addtype)) {
            Object value = this.getModel().getValue("eigenvalue");
            if (value != null) {
                Object pkValue = ((DynamicObject) value).getPkValue();
                this.getEigenValue(pkValue);
                // The table is the combo value, a data table number. A null table leaves the tree
                // empty.
                Object table = this.getModel().getValue("table");
                setTreeView(table);
            }
        }
    }

    /**
     * Queries the published ("B") single-target definitions and keeps those whose check rate
     * string contains any of the given rates. The test is a substring test. Each kept target maps
     * its id to "number,name", and an empty rate list gives an empty map.
     */
    private Map<String, String> getTarget(List<String> list) {
        Map<String, String> targetMessageMap = new HashMap<String, String>(8);
        //查询子指标
        DynamicObjectCollection targets = QueryServiceHelper.query("phm_targetdefine", "id,number,name,checkrate", new QFilter[]{new QFilter("addtype", "=", "1").and("publish", "=", "B")});
        for (DynamicObject dynamicObject : targets) {
            boolean isCon = false;
            String checkrate = dynamicObject.getString("checkrate");
            for (String s : list) {
                if (checkrate.contains(s)) {
                    isCon = true;
                    break;
                }
            }
            if (isCon) {
                String key = dynamicObject.getString("id");
                String value = dynamicObject.getString("number") + "," + dynamicObject.getString("name");
                targetMessageMap.put(key, value);
            }
        }
        return targetMessageMap;
    }

    /**
     * 初始化按钮与公式运算符的对应关系
     */
    public void setFomualMapValue() {
        fomualMap.put("sum", "sum");
        fomualMap.put("add", "+");
        fomualMap.put("avg", "avg");
        fomualMap.put("num", "count");
        fomualMap.put("min", "min");
        fomualMap.put("leftbracket", "(");
        fomualMap.put("rightbracket", ")");
        fomualMap.put("ride", "*");
        fomualMap.put("rudece", "-");
        fomualMap.put("divsion", "/");
        fomualMap.put("max", "max");
    }

    /**
     * Clears the tree first, so repeated calls do not add duplicate nodes. Nothing is built when
     * the "filed" cache or the table is null, and "treeRoot" then keeps its older value.
     */
    private void setTreeView(Object table) {
        try {
            TreeView treeview1 = this.getControl("dimensiontree");
            treeview1.deleteAllNodes();
            List<TreeNode> checkNode = new ArrayList<TreeNode>(8);
            String fileds = this.getPageCache().get("filed");
            if (fileds != null && table != null) {
                // The root "-1" and the table node "0" are disabled, so only field nodes can be
                // checked.
                TreeNode treeNode = new TreeNode("", "-1", ResManager.loadKDString("特征值", "TargetdefineEdit_0", "mmc-phm-formplugin", new Object[0]));
                treeNode.setIsOpened(true);
                treeNode.setDisabled(true);
                //添加 表 子节点
                TreeNode tableNode = new TreeNode("-1", "0", table.toString());
                tableNode.setIsOpened(true);
                tableNode.setDisabled(true);
                treeNode.addChild(tableNode);

                // The cache is keyed by data table number. The table value is the combo value,
                // which is that number, so the lookup matches.
                Map<Object, List<String>> filedMap = (Map<Object, List<String>>) SerializationUtils.deSerializeFromBase64(fileds);
                List<String> filed = filedMap.get(table.toString());
                String status = (String) this.getModel().getValue("status");
                List<String> checkDimensionNodes = getCheckDimensionNodes();
                //字段子节点
                if (filed != null) {
                    for (String s : filed) {
                        TreeNode fieldNode = new TreeNode();
                        fieldNode.setParentid("0");
                        fieldNode.setId(s);
                        fieldNode.setText(s);
                        //是否有选中的节点，选中了要合并选中的状态
                        if (checkDimensionNodes.contains(s)) {
                            checkNode.add(fieldNode);
                        }

                        //单据状态不为A时节点不可用
                        if (!"A".equals(status)) {
                            fieldNode.setDisabled(true);
                        } else {
                            fieldNode.setDisabled(false);
                        }

                        tableNode.addChild(fieldNode);
                    }
                }
                // Caches the tree JSON, which the formula button sends to the dialog for a single
                // target.
                this.getView().getPageCache().put("treeRoot", JSONUtils.toString(treeNode));
                //添加树节点
                treeview1.addNode(treeNode);
                treeview1.checkNodes(checkNode);
                //重新刷新树上的选择节点
                this.getView().updateView("dimensiontree");
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 获取实体数据信息
     *
     * @param pkvalue  实体的主键id
     */
    private void getEigenValue(Object pkvalue) {
        /**
         * 1：根据id查询
         * 2：根据数据表id列表查询
         * 3：根据数据表查询字段信息
         * 4.查询出来后赋值
         */
        List<Long> eigenvalueReleationIds = getEigenvalueReleationId(pkvalue);
        // The data table ids come from the relation rows that belong to the entry rows of the
        // eigenvalue.
        List<Object> dataTable = getDataTable(eigenvalueReleationIds);
        // Fills the "table" combo and writes the "filed" cache through getTableNameAndFiled.
        setTableComboItems(dataTable);
        getTableNameAndFiled(dataTable);
    }


    /**
     * 显示formula公式界面
     *
     * @param formulaJson     公式
     * @param entityNumber    树根名称
     * @param fieldNodes      树节点
     * @param callBackActionId 回调ID
     */
    private void showFormulaForm(String formulaJson,
                                 String entityNumber,
                                 String fieldNodes,
                                 String callBackActionId) {
        // The dialog closes back into closedCallBack under callBackActionId. It gets the formula
        // JSON, the root caption and the tree JSON as custom parameters.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_formula");
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        String funcsXML = getFuncsXML(supportMethod);
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, callBackActionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * formula公式界面加载公式自定义函数
     */
    public String getFuncsXML(String[] supportMethod) {
        // Removes from the common function list every type whose id is not in supportMethod. It
        // then renames the first group whose id is "Set", ignoring case, to the localized
        // aggregate label, and serializes the result to XML.
        Set<String> functionSet = new HashSet(Arrays.asList(supportMethod));
        FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
        Iterator<FunctionType> functionTypeIterator = functionTypes.getFunctionTypes().iterator();
        while (functionTypeIterator.hasNext()) {
            FunctionType function = functionTypeIterator.next();
            String functionId = function.getId();
            if (!functionSet.contains(functionId)) {
                functionTypeIterator.remove();
            }
        }
        List<FunctionGroup> functionGroups = functionTypes.getFunctionGroups();
        Iterator<FunctionGroup> functionGroupIterator = functionGroups.iterator();
        while (functionGroupIterator.hasNext()) {
            FunctionGroup functionGroup = functionGroupIterator.next();
            String id = functionGroup.getId();
            if ("Set".equalsIgnoreCase(id)) {
                functionGroup.setName(new LocaleString(ResManager.loadKDString("聚合函数", "TargetdefineEdit_1", "mmc-phm-formplugin", new Object[0])));
                break;
            }
        }
        return FunctionTypes.serializeToXML(functionTypes);
    }

    /**
     * 设置数据表下拉项
     */
    private void setTableComboItems(List<Object> dataTable) {
        // The combo gets one item per loaded data table, in load order.
        List<String> tableNameAndFiled = getTableNameAndFiled(dataTable);
        setTableFiledMessage(tableNameAndFiled);
    }

    /**
     * 设置表值信息
     */
    private void setTableFiledMessage(List<String> tableNameAndFiled) {
        // The value and the caption are both the table number, so the "table" field holds the key
        // used by the "filed" cache.
        ComboEdit comboEdit = this.getControl("table");
        List<ComboItem> comboItems = new ArrayList<ComboItem>(tableNameAndFiled.size());
        for (String s : tableNameAndFiled) {
            ComboItem item = new ComboItem();
            item.setValue(s);
            item.setCaption(new LocaleString(s));
            comboItems.add(item);
        }
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 查询数据表表值
     */
    private List<Object> getDataTable(List<Long> eigenvalueReleationIds) {
        List<Object> list = new ArrayList<Object>(8);
        // Matches relation rows whose eigenvalueentryid is one of the entry ids, and collects
        // their datatable values. Duplicates are kept.
        QFilter[] filters = {new QFilter("eigenvalueentryid", "in", eigenvalueReleationIds)};
        DynamicObjectCollection query = QueryServiceHelper.query("phm_eigenvalue_releation", "datatable", filters);
        for (DynamicObject dynamicObject : query) {
            list.add(dynamicObject.get("datatable"));
        }
        return list;
    }

    /**
     * 获取表名和字段信息
     */
    private List<String> getTableNameAndFiled(List<Object> dataTable) {
        List<String> tableMessage = new ArrayList<String>(8);
        Map<String, List<String>> filedMessage = new HashMap<String, List<String>>(8);
        // A new object is created only to get the phm_datatable type for the load.
        DynamicObject dynamicObjectType = ORM.create().newDynamicObject("phm_datatable");
        DynamicObject[] load = BusinessDataServiceHelper.load(dataTable.toArray(), dynamicObjectType.getDynamicObjectType());
        // Each table contributes its number, and a list of "fieldname fielddescription" strings
        // built from its entry rows. For example, the field "qty" with the description "Quantity"
        // gives "qty Quantity".
        for (DynamicObject dynamicObject : load) {
            List<String> list = new ArrayList<String>(8);
            String number = dynamicObject.getString("number");
            tableMessage.add(number);
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : entryentity) {
                list.add(entryRow.getString("fieldname") + " " + entryRow.getString("fielddescription"));
            }
            filedMessage.put(number, list);
        }
        //缓存
        this.getView().getPageCache().put("filed", SerializationUtils.serializeToBase64(filedMessage));
        return tableMessage;
    }

    /**
     * 查询特征值关联id列表
     */
    private List<Long> getEigenvalueReleationId(Object pkValue) {
        List<Long> list = new ArrayList<Long>(8);
        // Each entry row key of the eigenvalue is parsed as a long from its string form.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "phm_eigenvalue");
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryRow : dynamicObjectCollection) {
            list.add(Long.parseLong(entryRow.getPkValue().toString()));
        }
        return list;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        String actionId = e.getActionId();
        // A null return on "savedata" clears both the condition and the stored rules.
        if ("savedata".equals(actionId)) {
            if (returnData != null) {
                // The condition text is set first: its change clears dataunusualrules_tag. The
                // dialog's returned map is then stored Base64-encoded and is passed back as
                // "savedata" the next time the dialog opens.
                setShowValue(returnData);
                this.getModel().setValue("dataunusualrules_tag", SerializationUtils.serializeToBase64(returnData));
            } else {
                this.getModel().setValue("dataunusualcondition", null);
                this.getModel().setValue("dataunusualrules_tag", null);
            }
        } else if ("formual".equals(actionId)) {
            if (returnData != null) {
                // 用户组成的表达式bytes，通过deserialize方法解析，如果解析失败，抛出异常，如果成功，得到Formula对象
                CRFormula formulaObj = deserialize(returnData.toString());
                // 获取表达式显示文本
                this.getModel().setValue("formual", formulaObj.getExpression());

                String key = getPageCache().get("key");
                // When a function button was pressed earlier, it is applied again to the new
                // expression. The key itself is inserted, not its mapped symbol, and the position
                // comes from "formual".
                if (key != null && !StringUtils.isBlank(key)) {
                    insertExpression(key, "formual", key);
                }

                // oldformual keeps the display text. oldformual_tag keeps the raw JSON that click
                // sends back to the dialog.
                this.getModel().setValue("oldformual", formulaObj.getExpression());
                this.getModel().setValue("oldformual_tag", returnData);
            }
        }
    }

    private void setShowValue(Object returnData) {
        // The returned map is keyed by row numbers as strings, and only row "1" is shown.
        Map<String, Object> data = (Map<String, Object>) returnData;
        if (data.containsKey("1")) {
            Map<String, Object> oneRow_data = (Map<String, Object>) data.get("1");
            Object showValue = oneRow_data.get("showValue");
            String value = (String) this.getModel().getValue("dataunusualrule");
            StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("特征值", "TargetdefineEdit_0", "mmc-phm-formplugin", new Object[0]));
            // Rule "1" adds the size label, rule "2" the region label and any other rule the
            // boolean label. The label is followed by the showValue of row "1", with "..." added
            // when there are more rows. For example, rule "2" with two rows and the first
            // showValue "10-20" gives the region label followed by "10-20...".
            if (value.equals("1")) {
                stringBuilder.append(ResManager.loadKDString("大小", "TargetdefineEdit_2", "mmc-phm-formplugin", new Object[0]));
            } else if (value.equals("2")) {
                stringBuilder.append(ResManager.loadKDString("区域", "TargetdefineEdit_3", "mmc-phm-formplugin", new Object[0]));
            } else {
                stringBuilder.append(ResManager.loadKDString("布尔值", "TargetdefineEdit_4", "mmc-phm-formplugin", new Object[0]));
            }
            if (data.size() > 1) {
                stringBuilder.append(showValue).append("...");
            } else {
                stringBuilder.append(showValue);
            }
            this.getModel().setValue("dataunusualcondition", stringBuilder.toString());
            this.getModel().setValue("dataunusualcondition", stringBuilder.toString());
        }
    }

    /**
     * The dialog closes back into closedCallBack under "savedata", which sets the condition text
     * and stores the returned map.
     */
    private void openDataunusualRulePage(Object value, Object rule) {
        FormShowParameter showParameter = new FormShowParameter();
        //需要打开的页面标识
        showParameter.setFormId("phm_dataunusualrule");
        //传入已保存的规则数据
        showParameter.getCustomParams().put("savedata", value);
        showParameter.getCustomParams().put("rule", rule);
        showParameter.setCloseCallBack(new CloseCallBack(this, "savedata"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * A blank string gives a new empty CRFormula. Any other string is parsed as CRFormula JSON,
     * and a parse failure propagates to closedCallBack.
     */
    private CRFormula deserialize(String json) {
        CRFormula formulaObj = null;
        // 用户组成的表达式bytes，通过deserialize方法解析，如果解析失败，抛出异常，如果成功，得到Formula对象
        if (StringUtils.isBlank(json)) {
            formulaObj = new CRFormula();
        } else {
            formulaObj = SerializationUtils.fromJsonString(json, CRFormula.class);
        }
        return formulaObj;
    }

}
