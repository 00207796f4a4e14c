// Stand-in for the host platform's controls: an attachment panel; the upload listeners hear of the
// files the user uploads (their urls in the temp-file cache).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    /** The user uploads a file: its url map (url, name, uid) goes to the listeners. */
    public void upload(Map<String, Object> url) {
        send("uploaded to", url.get("name"));
        UploadEvent event = new UploadEvent(this, new Object[] {url});
        for (UploadListener listener : listeners) {
            listener.afterUpload(event);
        }
    }
}
