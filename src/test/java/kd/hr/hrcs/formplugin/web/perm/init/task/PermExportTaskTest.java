/*
 * Runs the permission export background tasks through Jobs.task against the same fixture as the
 * import tests and reads the produced workbook back as text. PermFilesExportTask exports the
 * permissions of the given permission files; RoleUserExportTask exports the members of the given
 * roles. An extension registered through HRPluginProxy can narrow those members by setting a
 * member filter, and such registrations stay in HRPluginProxy until tearDown clears them.
 */
package kd.hr.hrcs.formplugin.web.perm.init.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import host.Forms;
import host.Host;
import host.Jobs;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.hr.hbp.business.extpoint.permission.role.IExportRolePermCusExtPlugin;

public class PermExportTaskTest {
    @Before
    public void setUp() {
        Host.reset();
        Host.loadDataFile("examples/perminit.json");
        Host.runSqlFile("examples/perminit.sql");
    }

    @After
    public void tearDown() {
        // Without clearing, a filter registered by one test would still apply to exports in later
        // tests.
        HRPluginProxy.clear();
    }

    /**
     * Builds the task command from the simple class name and a single parameter string, requires
     * the output to reach the 98% downloading step, then renders sheets from the text starting at
     * exportUrl; if exportUrl is absent, indexOf returns -1 and substring throws.
     */
    private static String export(String task, String param) {
        String out = Jobs.task(new String[]{"task", "kd.hr.hrcs.formplugin.web.perm.init.task." + task, param});
        assertTrue(out, out.contains("progress 98% 下载中"));
        return Jobs.sheets(out.substring(out.indexOf("exportUrl")));
    }

    @Test
    public void exportsTheUserPermissionsOfPermissionFiles() {
        // Only permission file 31 is exported, so users of other files, such as U002, must not
        // appear.
        String book = export("PermFilesExportTask", "permFileIds=[31]");
        assertTrue(book, book.startsWith("file 用户权限_"));
        assertTrue(book.contains("U001 | 张三 | ORG01 | 总部 | R01 | 薪酬专员 | 2024-01-01 | 2999-12-31 | 是 | 薪酬管理 | ORG01(总部)[含下级] | 薪资组：月薪组(PG01);行政组织：行政结构[本部门(DC01),总部(ORG01)]"));
        assertTrue(book.contains("U001 | 张三 | R01 | 薪酬专员 | hrcs | HR基础服务 | hrcs_employee | 员工 | 47150e89000000ac | 查看 | DR01 | 本人数据"));
        assertTrue(book.contains("hrcs_employee | 员工 | salary | 薪酬 | 是 | 是"));
        assertFalse(book.contains("U002"));
    }

    @Test
    public void exportsRoleMembersWithTheExtensionFilters() {
        // Registered under the RoleUserExportTask#downloadTemplate key, the extension replaces the
        // member filter with one matching user number U002, so of roles 41 and 42 only that user's
        // rows are exported.
        HRPluginProxy.register("kd.hr.hrcs.formplugin.web.perm.init.task.RoleUserExportTask#downloadTemplate",
                new IExportRolePermCusExtPlugin() {
                    @Override
                    public void beforeBuildRoleMemberFilter(kd.sdk.hr.hbp.business.extpoint.permission.role.BuildRoleMemberFilterEventArgs args) {
                        args.setFilter(new QFilter("user.number", "=", "U002"));
                    }
                });
        String book = export("RoleUserExportTask", "roleIds=[41,42]");
        assertTrue(book, book.contains("U002 | 李四 | ORG02 | 华东分部 | R02 | 招聘专员"));
        assertFalse(book.contains("U001"));
    }

    @Test
    public void exportsRolesWithoutMembersAndTheViewableRoles() {
        // Without an extension, role 42's member is exported.
        String book = export("RoleUserExportTask", "roleIds=[42]");
        assertTrue(book, book.contains("U002 | 李四"));
        HRPluginProxy.register("kd.hr.hrcs.formplugin.web.perm.init.task.RoleUserExportTask#downloadTemplate",
                new IExportRolePermCusExtPlugin() {
                    @Override
                    public void beforeBuildRoleMemberFilter(kd.sdk.hr.hbp.business.extpoint.permission.role.BuildRoleMemberFilterEventArgs args) {
                        args.setFilter(new QFilter("user.number", "=", "nobody"));
                    }
                });
        // A filter that matches no user still leaves role 41 in the export, with its dimensions
        // listed but their values empty.
        String empty = export("RoleUserExportTask", "roleIds=[41]");
        assertTrue(empty, empty.contains("  5: R01 | 薪酬专员 | 否 | 薪酬管理 | 薪资组：;行政组织：行政结构[]"));
        // The viewable-roles download on the import page shows the same role with dimension names
        // only.
        FormView view = Host.open("hrcs_roleimportstart", new HashMap<>());
        Forms.click(view, "btndownloaduserperm");
        String viewable = Jobs.sheets(view.lastLog("download ").substring(9));
        assertTrue(viewable, viewable.contains("  5: R01 | 薪酬专员 | 否 | 薪酬管理 | 薪资组;行政组织"));
    }
}
