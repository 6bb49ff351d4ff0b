// Stand-in for the host platform: a search box
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    public List<SearchEnterListener> getEnterListeners() {
        return listeners;
    }

    public void setSearchKey(String text) {
        ui().put("text", text);
    }
}
