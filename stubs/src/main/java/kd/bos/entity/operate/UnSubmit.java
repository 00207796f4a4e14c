// Stand-in for the host platform's operations: the kind of operation "unsubmit".
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class UnSubmit extends FormOperate {
}
