// Stand-in for the host platform: a control of a form; what it shows is recorded on its view
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** What the user sees of this control (visible, enable, mustinput, items, text, ...). */
    protected Map<String, Object> ui() {
        return ((FormView) view).ui(key);
    }

    public void setVisible(boolean visible) {
        ui().put("visible", visible);
    }

    public void setEnable(String row, boolean enable) {
        ui().put("enable", enable);
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        ui().put("caption", caption.getLocaleValue());
    }

    public void setText(String text) {
        ui().put("text", text);
    }

    public void setProperty(String name, Object value) {
        ui().put(name, value);
    }
}
