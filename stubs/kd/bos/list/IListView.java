// Stand-in for the host platform: a list as the user sees it
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    ListSelectedRow getCurrentSelectedRowInfo();

    ITreeListView getTreeListView();

    String getBillFormId();

    void refresh();

    void clearSelection();

    kd.bos.form.control.Control getRootControl();
}
