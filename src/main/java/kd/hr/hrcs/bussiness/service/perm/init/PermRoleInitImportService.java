/*
 * Reads a role template workbook into field-keyed rows grouped by sheet key, then imports the
 * sheets in a fixed order: roles, role-function links, dimensions, data ranges, field permissions.
 * Later sheets find roles and functions by number or name, so they rely on earlier sheets or
 * earlier imports. Rows are imported one by one; lookups run before writes, so a lookup failure
 * marks just that row failed with nothing saved for it.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;

/**
 * 角色初始化导入：把角色模板各页签的数据行（第 6 行起，按第 2 行的字段标识）写入角色、角色职能、角色维度、
 * 角色业务单元与角色字段权限，按页签统计成功与失败（失败行带 errorMsg 放在 failed 下）
 */
public class PermRoleInitImportService {
    /**
     * Fixed columns of the function sheet; every other column is read as a role number whose cell
     * says whether that role gets the function.
     */
    private static final List<String> FUNC_KEYS = Arrays.asList("cloudNum", "cloudName", "appNum", "appName", "entityNum",
            "entityName", "name", "buCaFuncName", "dimName");
    private static final String MODULE = "hrmp-hrcs-business";

    /**
     * 是否为角色模板的页签
     */
    public boolean containsValue(String sheetName, Map<String, String> roleTemplateNames) {
        return sheetName != null && roleTemplateNames.containsValue(dealSheetName(sheetName));
    }

    /**
     * 页签名称去掉首尾空白
     */
    public String dealSheetName(String sheetName) {
        return sheetName == null ? null : sheetName.trim();
    }

    public JSONObject importFile(String localPath) throws IOException {
        Map<String, String> names = PermRoleTemplateFieldMap.getRoleTemplateNames();
        Map<String, List<Map<String, String>>> sheets = new HashMap<>(8);
        // Column index to field key, replaced at each sheet's header row so one sheet's columns do
        // not carry into the next.
        Map<Integer, String> keys = new HashMap<>(16);
        try (InputStream in = new FileInputStream(localPath)) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    String key = PermRoleTemplateFieldMap.getRoleTemplateSheetName(row.getSheetName(), names);
                    if (row.getRowNum() == 1) {
                        keys.clear();
                        keys.putAll(row.getData());
                    } else if (row.getRowNum() > 4 && !key.isEmpty() && !row.getData().isEmpty()) {
                        Map<String, String> values = new LinkedHashMap<>(16);
                        row.getData().forEach((col, value) -> {
                            // Cells in columns without a header key are dropped; values are
                            // trimmed, e.g. " R001 " becomes "R001".
                            if (keys.containsKey(col)) {
                                values.put(keys.get(col), value.trim());
                            }
                        });
                        sheets.computeIfAbsent(key, k -> new ArrayList<>()).add(values);
                    }
                }
            });
        }
        JSONObject info = new JSONObject(true);
        JSONObject failed = new JSONObject(true);
        // Order matters: functions need the roles, and dimension and data range rows need the
        // role-function link made by the function sheet.
        importSheet(info, failed, "importRoleList", sheets, this::importRole);
        importSheet(info, failed, "importRoleFunc", sheets, this::importFunc);
        importSheet(info, failed, "importRoleDim", sheets, row -> importDims(row, false));
        importSheet(info, failed, "importRoleDataRange", sheets, row -> importDims(row, true));
        importSheet(info, failed, "importRoleFp", sheets, this::importFieldPerm);
        info.put("failed", failed);
        return info;
    }

    private static void importSheet(JSONObject info, JSONObject failed, String key, Map<String, List<Map<String, String>>> sheets,
                                    Consumer<Map<String, String>> importer) {
        int success = 0;
        List<Map<String, String>> bad = new ArrayList<>();
        for (Map<String, String> row : sheets.getOrDefault(key, new ArrayList<>())) {
            try {
                importer.accept(row);
                success++;
            } catch (KDBizException e) {
                Map<String, String> copy = new LinkedHashMap<>(row);
                copy.put("errorMsg", e.getMessage());
                bad.add(copy);
            }
        }
        // Counts are strings: key for successes, key plus F for failures, e.g. importRoleFp=3 and
        // importRoleFpF=1; a sheet missing from the workbook gives 0 and 0.
        info.put(key, String.valueOf(success));
        info.put(key + "F", String.valueOf(bad.size()));
        if (!bad.isEmpty()) {
            failed.put(key, bad);
        }
    }

    private void importRole(Map<String, String> row) {
        String number = required(row, "roleNumber", "角色编码");
        // Name and remark columns carry the first enabled language's number as suffix, so only
        // that language's name is required.
        String lang = new InteServiceImpl().getEnabledLang().get(0).getNumber();
        String name = required(row, "roleName_" + lang, "角色名称");
        HRBaseServiceHelper sysRoleHelper = new HRBaseServiceHelper("perm_role");
        // Matched by number, so re-importing a role updates it rather than adding a second one.
        DynamicObject sysRole = loadOne(sysRoleHelper, new QFilter("number", "=", number));
        if (sysRole == null) {
            sysRole = sysRoleHelper.generateEmptyDynamicObject();
        }
        DynamicObject adminGroup = null;
        // Looked up before any save, so an unknown group fails the row with nothing written.
        if (HRStringUtils.isNotEmpty(row.get("createAdminGrpNumber"))) {
            adminGroup = find("perm_admingroup", "number", row.get("createAdminGrpNumber"), "管理员组");
        }
        sysRole.set("number", number);
        sysRole.set("name", name);
        sysRole.set("remark", row.get("roleRemark_" + lang));
        sysRole.set("enable", "1");
        // Saved first so its primary key exists; the HR role record below uses that key as its own
        // id and keeps its creator if it already existed.
        sysRoleHelper.save(sysRole);
        DynamicObject role = loadOne(PermDBServiceHelper.roleDBService, new QFilter("id", "=", sysRole.getPkValue()));
        if (role == null) {
            role = PermDBServiceHelper.roleDBService.generateEmptyDynamicObject();
            role.set("id", sysRole.getPkValue());
            role.set("creator", RequestContext.get().getCurrUserId());
        }
        // Blank property defaults to "1".
        role.set("property", HRStringUtils.isEmpty(row.get("roleProperty")) ? "1" : row.get("roleProperty"));
        role.set("iscbintersection", yes(row.get("roleCBisIntersection")));
        role.set("usescope", row.get("useScope"));
        // Set only when a group is named, so a blank cell keeps an existing role's group.
        if (adminGroup != null) {
            role.set("createadmingrp", adminGroup);
        }
        PermDBServiceHelper.roleDBService.save(role);
    }

    private void importFunc(Map<String, String> row) {
        DynamicObject fun = find("hbss_hrbucafunc", "name", required(row, "buCaFuncName", "业务职能"), "业务职能");
        List<DynamicObject> roles = new ArrayList<>();
        row.forEach((key, value) -> {
            // Example: with R001=√ and R002 blank only R001 is looked up; every ticked role is
            // found before any link is saved.
            if (!FUNC_KEYS.contains(key) && yes(value)) {
                roles.add(find("perm_role", "number", key, "角色"));
            }
        });
        if (roles.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未勾选角色。", "PermRoleInitImportService_2", MODULE));
        }
        for (DynamicObject role : roles) {
            QFilter[] filters = {new QFilter("role", "=", role.getPkValue()), new QFilter("hrbucafunc", "=", fun.getPkValue())};
            // Existing links are kept, so importing the same row twice adds nothing.
            if (!PermDBServiceHelper.roleBucafuncDBService.isExists(filters)) {
                DynamicObject link = PermDBServiceHelper.roleBucafuncDBService.generateEmptyDynamicObject();
                link.set("role", role);
                link.set("hrbucafunc", fun);
                PermDBServiceHelper.roleBucafuncDBService.save(link);
            }
        }
    }

    /**
     * 维度页签：维度列为 维度编码[#x]；数据范围页签：orgRange 为业务单元，维度列为 维度编码#结构方案编码
     */
    private void importDims(Map<String, String> row, boolean dataRange) {
        DynamicObject role = find("perm_role", "number", required(row, "roleNumber", "角色编码"), "角色");
        DynamicObject fun = find("hbss_hrbucafunc", "name", required(row, "buCaFuncName", "业务职能"), "业务职能");
        if (!PermDBServiceHelper.roleBucafuncDBService.isExists(new QFilter[]{new QFilter("role", "=", role.getPkValue()),
                new QFilter("hrbucafunc", "=", fun.getPkValue())})) {
            throw new KDBizException(ResManager.loadKDString("角色未分配该业务职能。", "PermRoleInitImportService_3", MODULE));
        }
        QFilter[] groupFilter = {new QFilter("role", "=", role.getPkValue()), new QFilter("bucafunc", "=", fun.getPkValue())};
        // One group per role and function, loaded with its entries so dimensions not in this row
        // survive the save.
        DynamicObject group = loadOne(PermDBServiceHelper.roleDimGrpDBService, groupFilter);
        if (group == null) {
            group = PermDBServiceHelper.roleDimGrpDBService.generateEmptyDynamicObject();
            group.set("role", role);
            group.set("bucafunc", fun);
        }
        DynamicObjectCollection entries = group.getDynamicObjectCollection("entry");
        Map<Object, DynamicObject> dims = new LinkedHashMap<>(8);
        for (Map.Entry<String, String> cell : row.entrySet()) {
            // Column keys are a dimension number, optionally followed by # and a structure project
            // number, e.g. D01#P1.
            String[] column = cell.getKey().split("#");
            if (Arrays.asList("roleNumber", "roleName", "buCaFuncName", "orgRange").contains(cell.getKey())) {
                continue;
            }
            DynamicObject dim = find("hrcs_dimension", "number", column[0], "维度", "valueentity");
            // The project part counts only on the data range sheet; on the dimension sheet D01#P1
            // acts as D01.
            DynamicObject project = dataRange && column.length > 1 ? find("haos_structproject", "number", column[1], "结构方案") : null;
            dims.put(dim.getPkValue(), dim);
            // Replaces earlier values: with no project all of the dimension's entries go, with a
            // project only that project's. Keying dims by id makes D01#P1 and D01#P2 give one
            // dimension record later.
            entries.removeIf(e -> e.getLong("dimension.id") == dim.getLong("id")
                    && (project == null || e.getLong("structproject.id") == project.getLong("id")));
            // Splits on ASCII or full-width commas; "A,全部" adds an entry for value A and one
            // marked as all.
            for (String code : cell.getValue().split("[,，]")) {
                DynamicObject entry = entries.addNew();
                entry.set("dimension", dim);
                entry.set("structproject", project);
                entry.set("valtype", "1");
                // An all entry needs no value; other codes are found by number in the dimension's
                // value entity and stored as an id string.
                entry.set("isall", "全部".equals(code.trim()));
                if (!"全部".equals(code.trim())) {
                    entry.set("dimval", find(dim.getString("valueentity"), "number", code.trim(), "维度值").getString("id"));
                }
            }
        }
        // The unit range applies only on the data range sheet with orgRange filled; otherwise
        // existing unit rows are left as they are.
        boolean orgRange = dataRange && HRStringUtils.isNotEmpty(row.get("orgRange"));
        HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
        List<DynamicObject> bus = new ArrayList<>();
        if (orgRange) {
            for (String code : row.get("orgRange").split("[,，]")) {
                // A trailing + includes subordinate units: "O1+,O2" gives O1 with subunits and O2
                // without; every + is removed before lookup.
                boolean sub = code.trim().endsWith("+");
                DynamicObject bu = roleBuHelper.generateEmptyDynamicObject();
                bu.set("role", role);
                bu.set("hrbucafunc", fun);
                bu.set("org", find("bos_org", "number", code.trim().replace("+", ""), "业务单元"));
                bu.set("containssub", sub);
                bus.add(bu);
            }
        }
        // 查找都通过后才写入
        HRBaseServiceHelper roleDimHelper = new HRBaseServiceHelper("hrcs_roledimension");
        // Each dimension seen in the row gets a role dimension record for this role and function
        // unless one exists.
        for (DynamicObject dim : dims.values()) {
            if (!roleDimHelper.isExists(new QFilter[]{new QFilter("role", "=", role.getPkValue()),
                    new QFilter("bucafunc", "=", fun.getPkValue()), new QFilter("dimension", "=", dim.getPkValue())})) {
                DynamicObject roleDim = roleDimHelper.generateEmptyDynamicObject();
                roleDim.set("role", role);
                roleDim.set("bucafunc", fun);
                roleDim.set("dimension", dim);
                roleDimHelper.save(roleDim);
            }
        }
        PermDBServiceHelper.roleDimGrpDBService.save(group);
        if (orgRange) {
            // Existing unit rows for this role and function are replaced by the new list, not
            // merged.
            roleBuHelper.deleteByFilter(new QFilter[]{new QFilter("role", "=", role.getPkValue()), new QFilter("hrbucafunc", "=", fun.getPkValue())});
            roleBuHelper.save(bus.toArray(new DynamicObject[0]));
        }
    }

    private void importFieldPerm(Map<String, String> row) {
        DynamicObject role = find("perm_role", "number", required(row, "roleNumber", "角色编码"), "角色");
        DynamicObject entity = find("bos_entitymeta", "number", required(row, "entityNum", "业务对象编码"), "业务对象", "number");
        String field = required(row, "fieldNumber", "字段标识");
        HRBaseServiceHelper roleFieldHelper = new HRBaseServiceHelper("hrcs_rolefield");
        // One record per role and entity type holds all field rules; its app is set only when it
        // is new.
        DynamicObject roleField = loadOne(roleFieldHelper, new QFilter("role", "=", role.getPkValue()),
                new QFilter("entitytype", "=", entity.getString("number")));
        if (roleField == null) {
            roleField = roleFieldHelper.generateEmptyDynamicObject();
            roleField.set("role", role);
            roleField.set("entitytype", entity.getString("number"));
            roleField.set("app", row.get("appNum"));
        }
        DynamicObjectCollection entries = roleField.getDynamicObjectCollection("entryentity");
        // Removing this field's rows first makes the last imported row for a field win.
        entries.removeIf(e -> field.equals(e.getString("fieldname")));
        DynamicObject entry = entries.addNew();
        entry.set("fieldname", field);
        // Stored as bans: view=√ with edit blank gives a readable but not writable field.
        entry.set("isbanread", !yes(row.get("view")));
        entry.set("isbanwrite", !yes(row.get("edit")));
        roleFieldHelper.save(roleField);
    }

    private static boolean yes(String value) {
        // Trimmed and case sensitive: " Y " counts, "y" does not; null is false.
        return value != null && Arrays.asList("√", "是", "1", "true", "Y").contains(value.trim());
    }

    private static String required(Map<String, String> row, String key, String caption) {
        String value = row.get(key);
        if (HRStringUtils.isEmpty(value)) {
            throw new KDBizException(ResManager.loadKDString("“%s”不能为空。", "PermRoleInitImportService_0", MODULE, caption));
        }
        return value;
    }

    /**
     * 按字段值查找一行，只取 id 与 reads 列出的字段
     */
    private static DynamicObject find(String entity, String field, String value, String caption, String... reads) {
        // Selects id plus the extra fields, e.g. "id,valueentity"; a null entity counts as not
        // found, and a miss throws a business exception that importSheet records as a failed row.
        DynamicObject found = entity == null ? null
                : new HRBaseServiceHelper(entity).queryOne(String.join(",", Lists.asList("id", reads)), new QFilter(field, "=", value));
        if (found == null) {
            throw new KDBizException(ResManager.loadKDString("%s“%s”不存在。", "PermRoleInitImportService_1", MODULE, caption, value));
        }
        return found;
    }

    /**
     * 载入要保存的整行（含分录）
     */
    private static DynamicObject loadOne(HRBaseServiceHelper helper, QFilter... filters) {
        DynamicObject[] rows = helper.loadDynamicObjectArray(filters);
        // First loaded row when several match; null when none does.
        return rows.length == 0 ? null : rows[0];
    }
}
