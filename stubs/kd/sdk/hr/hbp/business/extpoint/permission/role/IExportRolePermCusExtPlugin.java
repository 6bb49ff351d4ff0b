// Stand-in for the host platform: extension point of the role permission export (extra member filters).
package kd.sdk.hr.hbp.business.extpoint.permission.role;

public interface IExportRolePermCusExtPlugin {
    default void beforeBuildRoleMemberFilter(BuildRoleMemberFilterEventArgs args) {
    }
}
