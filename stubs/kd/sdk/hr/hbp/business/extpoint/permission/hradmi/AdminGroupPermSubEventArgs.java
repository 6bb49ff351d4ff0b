// Stand-in for the host platform: arguments of the admin group permission save extension
package kd.sdk.hr.hbp.business.extpoint.permission.hradmi;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class AdminGroupPermSubEventArgs {
    private IDataModel model;
    private IFormView view;
    private boolean success;

    public AdminGroupPermSubEventArgs() {
    }

    public AdminGroupPermSubEventArgs(IDataModel model, IFormView view) {
        this.model = model;
        this.view = view;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
