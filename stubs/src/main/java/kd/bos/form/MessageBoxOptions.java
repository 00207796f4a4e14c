// Stand-in for the host platform's form API: the buttons of a confirm box.
package kd.bos.form;

public enum MessageBoxOptions {
    None, OK, OKCancel, YesNo, YesNoCancel, AbortRetryIgnore
}
