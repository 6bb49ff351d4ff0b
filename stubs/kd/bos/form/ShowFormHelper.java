// Stand-in for the host platform: builds the show parameter of a lookup list
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setBillFormId(host.Meta.entityOf(formId));
        p.setMultiSelect(multiSelect);
        p.setLookUp(true);
        return p;
    }

    public static ListShowParameter createShowListForm(String formId, boolean multiSelect, int f7Style, boolean showUsed) {
        ListShowParameter p = createShowListForm(formId, multiSelect);
        p.setShowUsed(showUsed);
        return p;
    }
}
