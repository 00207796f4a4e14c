// Stand-in for the host platform's containers: an advanced panel that folds; folding is sent to the browser.
package kd.bos.form.container;

public class AdvContainer extends Container {

    public void setCollapse(boolean collapse) {
        send(collapse ? "collapsed" : "expanded", "");
    }
}
