// Stand-in for the host platform's form events: hears the hyperlink clicks of an entry grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent event);
}
