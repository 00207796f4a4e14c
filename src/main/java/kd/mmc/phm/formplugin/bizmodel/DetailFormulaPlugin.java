/*
 * Formula editor that builds an expression from field and operator tokens and returns it to the
 * parent form. A tree lists the fields passed as the "fields" parameter, and clicking a field or
 * an operator button appends a token to the fexpression text. btnok strips the '@' markers, checks
 * the expression with FormulaEngine and returns a map with source "formula" and the trimmed
 * expression. The parent uses the presence of "source" to tell this result apart from a
 * query-setting result.
 */
package kd.mmc.phm.formplugin.bizmodel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;

/**
 * 自定义公式表单插件
 *
 */
public class DetailFormulaPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final String TREEVIEWAP = "treeviewap";

    /**
     * 公式输入值
     */
    private static final String EXPRESSION = "fexpression";

    @Override
    public void afterCreateNewData(EventObject e) {

        TreeView treeView = this.getControl(TREEVIEWAP);
        // The root has id "0" and is the parent of every field node; treeNodeClick ignores clicks
        // on it.
        TreeNode root = new TreeNode(null, "0", ResManager.loadKDString("字段", "DetailFormulaPlugin_0", "mmc-phm-formplugin", new Object[0]));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object fields = formShowParameter.getCustomParam("fields");
        if (Objects.nonNull(fields)) {
            Map<String, String> fieldMap = (Map<String, String>) SerializationUtils.fromJsonString(fields.toString(), Map.class);
            for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                // Each node shows "alias(name)" and has the field name as its id, so a click can
                // insert that name.
                String text = entry.getValue() + "(" + entry.getKey() + ")";
                TreeNode treeNode = new TreeNode("0", entry.getKey(), text);
                root.addChild(treeNode);
            }
        }
        treeView.addNode(root);
        treeView.expand(root.getId());
        String data = (String) formShowParameter.getCustomParam("data");
        // A blank "data" parameter leaves the expression at its initial value.
        if (StringUtils.isNotBlank(data)) {
            this.getModel().setValue(EXPRESSION, data);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(TREEVIEWAP);
        treeView.addTreeNodeClickListener(this);
        // btnok, clr and the six operator keys are all handled in click().
        this.addClickListeners("btnok", "add", "subtract", "multiply", "divide", "left", "right", "clr");
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        if (StringUtils.equals("0", nodeId)) {
            return;
        }
        Object expression = this.getModel().getValue(EXPRESSION);
        // Appends the field with an '@' prefix; for example, "@PRICE *" followed by a click on QTY
        // becomes "@PRICE * @QTY".
        this.getModel().setValue(EXPRESSION, expression + " @" + nodeId);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals("btnok", key)) {
            //校验公式，公式不正确时抛异常
            try {
                String expression = (String) this.getModel().getValue(EXPRESSION);
                // The result is discarded. The call only checks that the expression parses once
                // the '@' markers are removed, and it throws when it does not.
                FormulaEngine.extractVariables(expression.replaceAll("@", ""));
                Map<String, Object> map = new HashMap<>(4);
                map.put("source", "formula");
                map.put("expression", expression.trim());
                this.getView().returnDataToParent(map);
                this.getView().close();
            } catch (Exception exception) {
                // The cause's message is preferred when there is one. Rethrowing as KDBizException
                // reports it to the user and keeps the form open, since return and close are never
                // reached.
                String message = Objects.nonNull(exception.getCause()) ? exception.getCause().getMessage() : exception.getMessage();
                throw new KDBizException(message);
            }
        } else if (StringUtils.equals("clr", key)) {
            this.getModel().setValue(EXPRESSION, "");
        } else {
            // A key with no matching operator keeps the sign empty, so only a space is appended.
            String sign = "";
            switch (key) {
                case "add":
                    sign = "+";
                    break;
                case "subtract":
                    sign = "-";
                    break;
                case "multiply":
                    sign = "*";
                    break;
                case "divide":
                    sign = "/";
                    break;
                case "left":
                    sign = "(";
                    break;
                case "right":
                    sign = ")";
                    break;
                default:
                    break;
            }
            Object expression = this.getModel().getValue(EXPRESSION);
            // Each operator is preceded by a space; for example, "@A" followed by multiply becomes
            // "@A *".
            this.getModel().setValue(EXPRESSION, expression + " " + sign);
        }
    }
}
