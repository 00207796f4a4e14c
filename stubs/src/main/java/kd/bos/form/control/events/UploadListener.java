// Stand-in for the host platform's control events: hears uploads to an attachment panel.
package kd.bos.form.control.events;

public interface UploadListener {

    default void afterUpload(UploadEvent evt) {
    }

    default void afterRemove(UploadEvent evt) {
    }
}
