// Stand-in for the host platform's spread control API: what the sheet in the browser posted with an
// event: the changed cells ({r, c, v} each) or the parameters of an action it asks to run.
package kd.bos.form.spread;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SpreadPostDataInfo {

    private final List<LinkedHashMap<String, Object>> values;
    private final LinkedHashMap<String, Object> invokeParams;

    public SpreadPostDataInfo(List<LinkedHashMap<String, Object>> values, LinkedHashMap<String, Object> invokeParams) {
        this.values = values == null ? new ArrayList<>() : values;
        this.invokeParams = invokeParams;
    }

    public List<LinkedHashMap<String, Object>> getValues() {
        return values;
    }

    public LinkedHashMap<String, Object> getInvokeParams() {
        return invokeParams;
    }
}
