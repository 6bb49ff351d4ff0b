// Stand-in for the host platform: an HTML block
package kd.bos.form.control;

public class Html extends Control {
    public void setConent(String content) {
        ui().put("content", content);
    }
}
