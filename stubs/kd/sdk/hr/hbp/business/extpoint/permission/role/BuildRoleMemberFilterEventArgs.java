// Stand-in for the host platform: the event of IExportRolePermCusExtPlugin carrying a member filter.
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import kd.bos.orm.query.QFilter;

public class BuildRoleMemberFilterEventArgs {
    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
