// Stand-in for the host platform's controls: a label; its new text is sent to the browser.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        send("label", text);
    }
}
