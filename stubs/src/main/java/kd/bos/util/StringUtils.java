// Stand-in for the host platform's second string helper class (kd.bos.util); it shares the work of kd.bos.dataentity.utils.StringUtils.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
