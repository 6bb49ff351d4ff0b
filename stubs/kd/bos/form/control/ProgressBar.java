// Stand-in for the host platform: a progress bar
package kd.bos.form.control;

public class ProgressBar extends Control {
    public void start() {
        ui().put("progress", "started");
    }

    public void stop() {
        ui().put("progress", "stopped");
    }

    public void setPercent(int percent) {
        ui().put("percent", percent);
    }
}
