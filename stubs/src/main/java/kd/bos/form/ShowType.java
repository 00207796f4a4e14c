// Stand-in for the host platform's form API: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewTabPage, NewWindow, InContainer, Floating, NonModal, InCurrentForm
}
