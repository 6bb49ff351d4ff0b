// Stand-in for the host platform: a button; an upload button tells its upload listeners of the files
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;

public class Button extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }
}
