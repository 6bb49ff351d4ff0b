// Stand-in for the host platform: the platform's admin group permission page plug-in. It loads the
// group named by the "adminGroupId" param into the page (usergroup, name, description), opens it for
// editing only to admins of an ancestor group, and its
// bos_perm_save writes name and description back to perm_admingroup.
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AdminGroupPermPlugin extends AbstractFormPlugin {
    /** The page opens for editing when the user administers an ancestor group, else for viewing. */
    @Override
    public void preOpenForm(kd.bos.form.events.PreOpenFormEventArgs e) {
        Object groupId = e.getFormShowParameter().getCustomParam("adminGroupId");
        DynamicObject group = groupId == null ? null : host.Store.find("perm_admingroup", host.Store.key(groupId));
        boolean manages = false;
        for (DynamicObject link : host.Store.select("perm_useradmingroup", new kd.bos.orm.query.QFilter[] {
                new kd.bos.orm.query.QFilter("user.id", "=", kd.bos.context.RequestContext.get().getCurrUserId())}, null)) {
            String own = link.getString("usergroup.longnumber");
            manages |= group != null && own != null && group.getString("longnumber").startsWith(own + ".");
        }
        e.getFormShowParameter().setStatus(manages ? kd.bos.bill.OperationStatus.EDIT : kd.bos.bill.OperationStatus.VIEW);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object groupId = getView().getFormShowParameter().getCustomParam("adminGroupId");
        DynamicObject group = groupId == null ? null : host.Store.find("perm_admingroup", host.Store.key(groupId));
        if (group == null) {
            return;
        }
        getModel().beginInit();
        getModel().setValue("usergroup", group.getPkValue());
        getModel().setValue("name", group.getString("name"));
        getModel().setValue("description", group.getString("description"));
        getModel().endInit();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if (!"bos_perm_save".equals(e.getOperateKey()) || !e.getOperationResult().isSuccess()) {
            return;
        }
        DynamicObject group = host.Store.find("perm_admingroup", getModel().getDataEntity().getLong("usergroup.id"));
        if (group != null) {
            group.set("name", getModel().getValue("name"));
            group.set("description", getModel().getValue("description"));
            host.Store.save(group);
        }
    }
}
