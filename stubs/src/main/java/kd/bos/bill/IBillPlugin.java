// Stand-in for the host platform's bill API: the mark of a plug-in that serves a bill or base-data form.
package kd.bos.bill;

public interface IBillPlugin {
}
