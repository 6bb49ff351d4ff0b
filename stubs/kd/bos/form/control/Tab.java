// Stand-in for the host platform: a tab control
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return listeners;
    }

    public void activeTab(String tabKey) {
        ui().put("activetab", tabKey);
    }

    public String getCurrentTab() {
        return (String) ui().get("activetab");
    }
}
