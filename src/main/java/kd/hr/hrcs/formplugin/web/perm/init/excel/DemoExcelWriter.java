/*
 * Produces the blank user-permission workbook by calling TemplateExcelWriter's sheet builders with
 * an empty row list and a callback that ignores its argument, so no data rows are passed.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.Collections;

/**
 * 用户权限空白模板：与用户权限工作簿相同的页签与列，不含数据
 */
public class DemoExcelWriter extends TemplateExcelWriter {
    public void addMemberRoleSheet(String title) {
        addMemberRoleSheet(title, Collections.emptyList(), p -> { }, false);
    }

    public void addCustomRoleDataRuleSheet(String title) {
        addCustomRoleDataRuleSheet(title, Collections.emptyList(), p -> { });
    }

    public void addCustomRoleBaseDataDataScopePropertySheet(String title) {
        addCustomRoleBaseDataDataScopePropertySheet(title, Collections.emptyList(), p -> { });
    }

    public void addCustomRolePropertyPermSheet(String title) {
        addCustomRolePropertyPermSheet(title, Collections.emptyList(), p -> { });
    }
}
