// Stand-in for the host platform: hears files uploaded on a form.
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent e) {
    }

    default void afterUpload(UploadEvent e) {
    }
}
