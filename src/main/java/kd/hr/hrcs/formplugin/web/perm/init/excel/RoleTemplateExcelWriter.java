/*
 * Writes the five role-template sheets, each through write, which lays the key, caption and note
 * lists out as header rows and copies the matching RoleExcel rows under them. Some columns are
 * fixed; others are built at call time from enabled languages, enabled dimensions, structure
 * projects or the role numbers in the data, so the layout follows the current configuration.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * 角色导入模板（角色基本信息、功能权限、维度、数据范围、字段权限），可带 RoleExcel 的数据；带错误说明的行多写一列“错误说明”
 */
public class RoleTemplateExcelWriter extends BaseExcelWriter {
    /**
     * Fixed function-sheet columns; any other key in a function row, apart from errorMsg, becomes
     * a role column.
     */
    static final List<String> FUNC_KEYS = Arrays.asList("cloudNum", "cloudName", "appNum", "appName", "entityNum",
            "entityName", "name", "buCaFuncName", "dimName");

    public void addRoleSheet(String title, RoleExcel roleExcel) {
        List<String> keys = new ArrayList<>(Arrays.asList("roleNumber", "roleGroupNumber", "roleGroupName", "roleProperty",
                "roleCBisIntersection", "useScope", "createAdminGrpNumber", "createAdminGrpName", "openRangeWithView", "openRangeWithEdit"));
        List<String> captions = new ArrayList<>(Arrays.asList("角色编码", "角色分组编码", "角色分组名称", "角色属性",
                "跨业务单元取交集", "使用范围", "创建管理员组编码", "创建管理员组名称", "开放范围（查看）", "开放范围（编辑）"));
        List<String> notes = new ArrayList<>(Arrays.asList("必填", "", "", "1：通用；2：专属", "是/否", "", "", "", "", ""));
        for (EnabledLang lang : new InteServiceImpl().getEnabledLang()) {
            keys.add("roleName_" + lang.getNumber());
            captions.add("角色名称（" + lang.getNumber() + "）");
            // Only the first enabled language's name column is marked required, because once that
            // note exists later languages get a blank. With two languages the name notes are
            // required, then blank.
            notes.add(notes.contains("必填（名称）") ? "" : "必填（名称）");
            keys.add("roleRemark_" + lang.getNumber());
            captions.add("角色描述（" + lang.getNumber() + "）");
            notes.add("");
        }
        write(title, keys, captions, notes, roleExcel, "importRoleList");
    }

    public void addFunctionItemSheet(String title, RoleExcel roleExcel) {
        List<String> keys = new ArrayList<>(FUNC_KEYS);
        List<String> captions = new ArrayList<>(Arrays.asList("云编码", "云名称", "应用编码", "应用名称", "业务对象编码",
                "业务对象名称", "权限项", "业务职能", "维度"));
        Set<String> roles = new LinkedHashSet<>();
        if (roleExcel != null) {
            // Role columns come first from the role sheet's numbers, then from extra keys in
            // function rows. The LinkedHashSet drops repeats and keeps first-seen order; a row
            // without roleNumber adds null, which is removed below.
            roleExcel.getRows("importRoleList").forEach(row -> roles.add(row.get("roleNumber")));
            roleExcel.getRows("importRoleFunc").forEach(row -> row.keySet().stream()
                    .filter(k -> !FUNC_KEYS.contains(k) && !RoleExcel.ERROR.equals(k)).forEach(roles::add));
        }
        roles.remove(null);
        keys.addAll(roles);
        captions.addAll(roles);
        // All notes here are blank, so this sheet gets a notes row only when the error column adds
        // its header.
        write(title, keys, captions, Collections.nCopies(keys.size(), ""), roleExcel, "importRoleFunc");
    }

    public void addDimSheet(String title, RoleExcel roleExcel) {
        List<String> keys = new ArrayList<>(Arrays.asList("roleNumber", "roleName", "buCaFuncName"));
        List<String> captions = new ArrayList<>(Arrays.asList("角色编码", "角色名称", "业务职能"));
        List<String> notes = new ArrayList<>(Arrays.asList("必填", "", "必填"));
        // One column per enabled dimension, ordered by number and keyed by the dimension number.
        for (DynamicObject dim : dims()) {
            keys.add(dim.getString("number"));
            captions.add(dim.getString("name"));
            notes.add("值编码，多个用逗号分隔；“全部”为全部值");
        }
        write(title, keys, captions, notes, roleExcel, "importRoleDim");
    }

    public void addDataRangeSheet(String title, RoleExcel roleExcel) {
        List<String> keys = new ArrayList<>(Arrays.asList("roleNumber", "roleName", "orgRange", "buCaFuncName"));
        List<String> captions = new ArrayList<>(Arrays.asList("角色编码", "角色名称", "业务单元", "业务职能"));
        List<String> notes = new ArrayList<>(Arrays.asList("必填", "", "组织编码，多个用逗号分隔；编码后加“+”为含下级", "必填"));
        DynamicObject[] projects = new HRBaseServiceHelper("haos_structproject").query("number,name", null, "number");
        for (DynamicObject dim : dims()) {
            // Only orgteam dimensions get columns, one per structure project, keyed
            // dimension#project; e.g. dimension D1 with projects P1 and P2 gives D1#P1 and D1#P2.
            if ("orgteam".equals(dim.getString("datasource"))) {
                for (DynamicObject project : projects) {
                    keys.add(dim.getString("number") + "#" + project.getString("number"));
                    captions.add(dim.getString("name") + "-" + project.getString("name"));
                    notes.add("值编码，多个用逗号分隔");
                }
            }
        }
        write(title, keys, captions, notes, roleExcel, "importRoleDataRange");
    }

    public void addFieldPermSheet(String title, RoleExcel roleExcel) {
        write(title, Arrays.asList("roleNumber", "roleName", "appNum", "appName", "entityNum", "entityName", "fieldNumber",
                        "fieldName", "edit", "view"),
                Arrays.asList("角色编码", "角色名称", "应用编码", "应用名称", "业务对象编码", "业务对象名称", "字段标识", "字段名称",
                        "可编辑", "可查看"),
                Arrays.asList("必填", "", "", "", "必填", "", "必填", "", "是/否", "是/否"), roleExcel, "importRoleFp");
    }

    private static DynamicObject[] dims() {
        return new HRBaseServiceHelper("hrcs_dimension").query("number,name,datasource",
                new QFilter[]{new QFilter("enable", "=", "1")}, "number");
    }

    private void write(String title, List<String> keys, List<String> captions, List<String> notes, RoleExcel roleExcel, String sheetKey) {
        // Without a RoleExcel the sheet gets header rows only.
        List<Map<String, String>> rows = roleExcel == null ? Collections.emptyList() : roleExcel.getRows(sheetKey);
        boolean errors = rows.stream().anyMatch(row -> row.containsKey(RoleExcel.ERROR));
        // Copied so that fixed-size lists such as Arrays.asList or nCopies can be extended, and so
        // the caller's list stays unchanged.
        List<String> allNotes = new ArrayList<>(notes);
        // The error column gets no key or caption, only its header text in the notes row, and is
        // added only when some row has errorMsg.
        if (errors) {
            allNotes.add(ResManager.loadKDString("错误说明", "RoleTemplateExcelWriter_57", "hrmp-hrcs-formplugin"));
        }
        Sheet sheet = addSheet(title, keys, captions, allNotes);
        for (Map<String, String> row : rows) {
            List<String> values = new ArrayList<>();
            // Values are picked by key, so columns a row lacks stay empty and row keys missing
            // from the header are ignored.
            keys.forEach(key -> values.add(row.get(key)));
            if (errors) {
                values.add(row.get(RoleExcel.ERROR));
            }
            addRow(sheet, values);
        }
    }
}
