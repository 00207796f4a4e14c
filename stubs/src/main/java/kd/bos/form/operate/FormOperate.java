// Stand-in for the host platform's form API: an operation of a form (save, submit, audit, ...).
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;

import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {

    private String operateKey;
    private IFormView view;
    private OperateOption option = OperateOption.create();
    private final Map<String, Object> parameter = new HashMap<>();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** The parameters the operation was invoked with. */
    public Map<String, Object> getParameter() {
        return parameter;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
