// Stand-in for the host platform: a list may hand in its own data provider
package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider provider) {
        this.listDataProvider = provider;
    }
}
