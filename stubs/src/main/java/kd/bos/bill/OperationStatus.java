// Stand-in for the host platform's bill API: whether a form is adding, editing or viewing data.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
