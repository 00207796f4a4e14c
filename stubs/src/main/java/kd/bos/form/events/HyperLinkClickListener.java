// Stand-in for the host platform's form events: hears clicks on the hyperlink cells of a grid or list.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}
