// Stand-in for the host platform's controls: a code editor; the text the server sets is sent to the
// browser and read back as the user left it.
package kd.bos.form.control;

public class CodeEdit extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
        send("text of", text);
    }

    public String getText() {
        return text;
    }
}
