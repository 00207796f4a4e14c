// Stand-in for the host platform's form API: the kind of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Warning, Error
}
