/*
 * Maps each sheet key used by the role importer to that sheet's localized name, and a sheet name
 * back to its key.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 角色导入模板：页签标识与页签名称
 */
public final class PermRoleTemplateFieldMap {
    private PermRoleTemplateFieldMap() {
    }

    public static Map<String, String> getRoleTemplateNames() {
        // Names come from language resources, so a workbook's sheet names must match the text for
        // the current language.
        Map<String, String> names = new LinkedHashMap<>(8);
        names.put("importRoleList", ResManager.loadKDString("角色基本信息", "PermSheetHelper_91", "hrmp-hrcs-formplugin"));
        names.put("importRoleFunc", ResManager.loadKDString("角色功能权限", "PermSheetHelper_92", "hrmp-hrcs-formplugin"));
        names.put("importRoleDim", ResManager.loadKDString("角色维度", "PermSheetHelper_93", "hrmp-hrcs-formplugin"));
        names.put("importRoleDataRange", ResManager.loadKDString("角色数据范围", "PermSheetHelper_94", "hrmp-hrcs-formplugin"));
        names.put("importRoleFp", ResManager.loadKDString("角色字段权限", "PermSheetHelper_95", "hrmp-hrcs-formplugin"));
        return names;
    }

    /**
     * 页签名称对应的页签标识；非模板页签返回空串
     */
    public static String getRoleTemplateSheetName(String sheetName, Map<String, String> names) {
        // The trimmed name is compared exactly; a null name matches nothing because equals(null)
        // is false.
        String name = new PermRoleInitImportService().dealSheetName(sheetName);
        for (Map.Entry<String, String> entry : names.entrySet()) {
            if (entry.getValue().equals(name)) {
                return entry.getKey();
            }
        }
        // Empty rather than null, so the importer can test isEmpty() without a null check.
        return "";
    }
}
