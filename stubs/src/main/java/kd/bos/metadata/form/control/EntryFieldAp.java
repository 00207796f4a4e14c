// Stand-in for the host platform's form metadata: a column of an entry grid, with its font and
// whether its cells are hyperlinks.
package kd.bos.metadata.form.control;

import java.util.Map;

public class EntryFieldAp extends FieldAp {

    private String foreColor;
    private int fontSize;
    private boolean hyperlink;

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> meta = super.createControl();
        meta.put("foreColor", foreColor);
        meta.put("fontSize", fontSize);
        meta.put("hyperlink", hyperlink);
        return meta;
    }
}
