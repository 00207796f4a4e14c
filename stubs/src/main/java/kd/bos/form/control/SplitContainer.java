// Stand-in for the host platform's controls: a split container; folding a side is sent to the browser.
package kd.bos.form.control;

public class SplitContainer extends Control {

    public void setCollapse(String splitKey, boolean collapse) {
        send(collapse ? "collapsed" : "expanded", splitKey);
    }
}
