// Stand-in for the host platform's operations: the kind of operation "save".
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
}
