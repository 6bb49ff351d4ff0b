/*
 * Collects role-template rows in memory per sheet key, keeping sheets in insertion order. getRows
 * returns a fresh empty list for an unknown key, so adding to that result stores nothing.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 角色模板的数据：按页签标识（importRoleList 等）的行，每行为 字段标识 → 值；键 errorMsg 为错误说明
 */
public class RoleExcel {
    public static final String ERROR = "errorMsg";
    private final Map<String, List<Map<String, String>>> rows = new LinkedHashMap<>();

    public void addRow(String sheetKey, Map<String, String> row) {
        rows.computeIfAbsent(sheetKey, k -> new ArrayList<>()).add(row);
    }

    public List<Map<String, String>> getRows(String sheetKey) {
        return rows.getOrDefault(sheetKey, new ArrayList<>());
    }
}
