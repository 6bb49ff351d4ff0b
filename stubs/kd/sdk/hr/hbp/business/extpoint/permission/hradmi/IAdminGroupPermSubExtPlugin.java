// Stand-in for the host platform: extension point of the HR admin group permission save
package kd.sdk.hr.hbp.business.extpoint.permission.hradmi;

public interface IAdminGroupPermSubExtPlugin {
    default void beforeSave(AdminGroupPermSubEventArgs args) {
    }

    default void onSave(AdminGroupPermSubEventArgs args) {
    }

    default void afterSave(AdminGroupPermSubEventArgs args) {
    }
}
