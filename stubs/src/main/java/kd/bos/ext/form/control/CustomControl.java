// Stand-in for the host platform's custom control: what the server sends to the control's script in
// the browser is printed; the shell's "event" command plays the script's events back.
package kd.bos.ext.form.control;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;

public class CustomControl extends Control {

    public void setData(Object data) {
        send("data to", data instanceof String ? data : SerializationUtils.toJsonString(data));
    }
}
