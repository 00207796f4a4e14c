// Stand-in for the host platform's operations: the kind of operation "audit".
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Audit extends FormOperate {
}
