// Stand-in for the host platform's form API: the base of a form's operations.
package kd.bos.form.operate;

public abstract class AbstractOperate {

    public abstract String getOperateKey();
}
