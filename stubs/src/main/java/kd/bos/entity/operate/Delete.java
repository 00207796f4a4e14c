// Stand-in for the host platform's operations: the kind of operation "delete".
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {
}
