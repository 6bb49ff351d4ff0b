/*
 * Fills the role template with sample data. The constructor builds one demo role and, for each
 * preset function, a function-item row, a dimension row and a data-range row. The one-argument
 * sheet methods pass that data to the parent's writers.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 角色导入示例：一个示例角色，拥有每个预置业务职能
 */
public class RoleTemplateDemoExcelWriter extends RoleTemplateExcelWriter {
    private static final String ROLE = "DEMO_ROLE01";
    private final RoleExcel demo = new RoleExcel();

    public RoleTemplateDemoExcelWriter(Map<String, String> presetFunNumberToName) {
        demo.addRow("importRoleList", row("roleNumber", ROLE, "roleProperty", "1", "roleCBisIntersection", "否",
                "roleName_zh_CN", "示例角色", "roleRemark_zh_CN", "角色导入示例"));
        // A TreeMap sorts the functions by number so the rows come out in a stable order. The demo
        // role number is the key of each function row's tick column, which addFunctionItemSheet
        // turns into a role column.
        new TreeMap<>(presetFunNumberToName).forEach((number, name) -> {
            demo.addRow("importRoleFunc", row("cloudNum", "HR", "cloudName", "人力云", "appNum", "hrcs", "appName",
                    "HR基础服务", "entityNum", "hrcs_role", "entityName", "角色", "name", "查看", "buCaFuncName", name, ROLE, "√"));
            demo.addRow("importRoleDim", row("roleNumber", ROLE, "roleName", "示例角色", "buCaFuncName", name));
            demo.addRow("importRoleDataRange", row("roleNumber", ROLE, "roleName", "示例角色", "buCaFuncName", name));
        });
        demo.addRow("importRoleFp", row("roleNumber", ROLE, "roleName", "示例角色", "appNum", "hrcs", "entityNum",
                "hrcs_role", "fieldNumber", "name", "fieldName", "名称", "edit", "否", "view", "是"));
    }

    /**
     * Pairs the arguments as key, value; an odd count throws ArrayIndexOutOfBoundsException at the
     * last key.
     */
    private static Map<String, String> row(String... keyValues) {
        Map<String, String> row = new HashMap<>(16);
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put(keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    public void addRoleSheet(String title) {
        addRoleSheet(title, demo);
    }

    public void addFunctionItemSheet(String title) {
        addFunctionItemSheet(title, demo);
    }

    public void addDimSheet(String title) {
        addDimSheet(title, demo);
    }

    public void addDataRangeSheet(String title) {
        addDataRangeSheet(title, demo);
    }

    public void addFieldPermSheet(String title) {
        addFieldPermSheet(title, demo);
    }
}
