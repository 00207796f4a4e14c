// Stand-in for the host platform's form API: the kinds of message box.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Tip
}
