/*
 * Writes a user-permission workbook through the inherited addSheet and addRow. It produces one
 * sheet of user-role assignments and three rule sheets: custom-role data rules, base-data scopes
 * and field permissions. Each public method first writes its header keys and captions, then the
 * rows for every MemberRoleSheet, and finally reports a fixed progress value to the caller's
 * consumer. The values rise 92, 94, 96, 98 out of 100 across the four methods. The three rule
 * sheets share addRuleSheet, which puts the member and role columns before each rule's cells and
 * sorts the rows of each member.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hrcs.common.model.perminit.DimValueBean;

import org.apache.commons.lang3.tuple.Triple;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * 用户权限工作簿：用户角色、用户自定义角色数据规则、基础资料数据范围、字段权限
 */
public class TemplateExcelWriter extends BaseExcelWriter {
    /**
     * Leading key and caption columns of every rule sheet; the two lists are parallel, index by
     * index.
     */
    private static final List<String> MEMBER_KEYS = Arrays.asList("userNumber", "userName", "roleNumber", "roleName");
    private static final List<String> MEMBER_CAPTIONS = Arrays.asList("用户编码", "用户名称", "角色编码", "角色名称");

    /**
     * Writes one row per business function of a member and repeats the nine head cells in each. A
     * member without functions gets a single nine-cell row and leaves the last three columns
     * empty. When queryDimValue is false, each dimension is written by its name only.
     */
    public void addMemberRoleSheet(String title, List<MemberRoleSheet> list, Consumer<Triple<String, Long, Long>> progress, boolean queryDimValue) {
        Sheet sheet = addSheet(title, Arrays.asList("userNumber", "userName", "orgNumber", "orgName", "roleNumber", "roleName",
                        "validStart", "validEnd", "customEnable", "buCaFuncName", "buOrgs", "dims"),
                Arrays.asList("用户编码", "用户名称", "权限档案组织编码", "权限档案组织名称", "角色编码", "角色名称",
                        "生效日期", "失效日期", "自定义角色", "业务职能", "业务单元", "维度"), null);
        for (MemberRoleSheet member : list) {
            // The custom-role flag counts "1" or "true" as yes; any other value, null included,
            // writes 否.
            List<String> head = Arrays.asList(member.getMemberNumber(), member.getMemberName(), member.getOrgNumber(),
                    member.getOrgName(), member.getRoleNumber(), member.getRoleName(), date(member.getValidStart()),
                    date(member.getValidEnd()), "1".equals(member.getCustomEnable()) || "true".equals(member.getCustomEnable()) ? "是" : "否");
            if (member.getFuns() == null || member.getFuns().isEmpty()) {
                addRow(sheet, head);
                continue;
            }
            for (MemberRoleSheet.FunctionType fun : member.getFuns()) {
                List<String> row = new ArrayList<>(head);
                row.add(fun.getName());
                // Each business unit becomes "left(middle)", plus a marker when the right element
                // is Boolean.TRUE, and the units are sorted as text so input order does not
                // matter; e.g. ("B01","Sales",true) and ("A01","HQ",null) give
                // "A01(HQ);B01(Sales)[含下级]".
                row.add(fun.getBuOrgs().stream().map(bu -> bu.getLeft() + "(" + bu.getMiddle() + ")"
                        + (Boolean.TRUE.equals(bu.getRight()) ? "[含下级]" : "")).sorted().collect(Collectors.joining(";")));
                // Dimensions keep their input order, unlike business units; with queryDimValue
                // each is written as "name：values".
                row.add(fun.getDims().stream().map(dim -> dim.getName() + (queryDimValue ? "：" + dimValues(dim) : ""))
                        .collect(Collectors.joining(";")));
                addRow(sheet, row);
            }
        }
        // Reported only once the whole sheet has been written.
        progress.accept(Triple.of(ResManager.loadKDString("下载中", "PermSheetHelper_63", "hrmp-hrcs-formplugin"), 100L, 92L));
    }

    /**
     * Builds the value text of one dimension. An "all" dimension returns the localized word alone.
     * Otherwise a non-empty struct-project list replaces the plain values: each entry becomes its
     * middle element followed by its values in brackets, and the entries are sorted and
     * comma-joined.
     */
    private static String dimValues(MemberRoleSheet.Dim dim) {
        if (dim.isAll()) {
            return ResManager.loadKDString("全部", "TemplateExcelWriter_0", "hrmp-hrcs-formplugin");
        }
        if (!dim.getStructProject().isEmpty()) {
            return dim.getStructProject().stream().map(sp -> sp.getMiddle() + "[" + values(sp.getRight()) + "]")
                    .sorted().collect(Collectors.joining(","));
        }
        return values(dim.getValues());
    }

    /**
     * Values without a code are dropped; each remaining one becomes "name(code)", so a null name
     * shows as "null(code)".
     */
    private static String values(List<DimValueBean> values) {
        return values.stream().filter(v -> v.getDimValCode() != null)
                .map(v -> v.getDimValName() + "(" + v.getDimValCode() + ")").collect(Collectors.joining(","));
    }

    /**
     * A null date becomes an empty cell; any other date is formatted as yyyy-MM-dd in the JVM's
     * default time zone.
     */
    private static String date(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Each data rule supplies a cells array whose first eight entries fill the eight rule columns
     * after the member and role columns.
     */
    public void addCustomRoleDataRuleSheet(String title, List<MemberRoleSheet> list, Consumer<Triple<String, Long, Long>> progress) {
        addRuleSheet(title, list, "appNumber,appName,entityNumber,entityName,permItemNumber,permItemName,dataRuleNumber,dataRuleName",
                "应用编码,应用名称,业务对象编码,业务对象名称,权限项编码,权限项名称,数据规则编码,数据规则名称", 8, m -> m.getDataRules().stream().map(r -> r.cells));
        progress.accept(Triple.of(ResManager.loadKDString("下载中", "PermSheetHelper_63", "hrmp-hrcs-formplugin"), 100L, 94L));
    }

    /**
     * Same layout as the data-rule sheet, filled from the member's base-data rules.
     */
    public void addCustomRoleBaseDataDataScopePropertySheet(String title, List<MemberRoleSheet> list, Consumer<Triple<String, Long, Long>> progress) {
        addRuleSheet(title, list, "appNumber,appName,entityNumber,entityName,propKey,propEntityName,bdRuleNumber,bdRuleName",
                "应用编码,应用名称,业务对象编码,业务对象名称,基础资料字段,基础资料名称,数据规则编码,数据规则名称", 8, m -> m.getBaseDataRules().stream().map(r -> r.cells));
        progress.accept(Triple.of(ResManager.loadKDString("下载中", "PermSheetHelper_63", "hrmp-hrcs-formplugin"), 100L, 96L));
    }

    /**
     * If the noView or noEdit cell holds "true" or "false", addRuleSheet writes it as 是 or 否.
     */
    public void addCustomRolePropertyPermSheet(String title, List<MemberRoleSheet> list, Consumer<Triple<String, Long, Long>> progress) {
        addRuleSheet(title, list, "appNumber,appName,entityNumber,entityName,fieldNumber,fieldName,noView,noEdit",
                "应用编码,应用名称,业务对象编码,业务对象名称,字段标识,字段名称,不可查看,不可编辑", 8, m -> m.getFieldPerms().stream().map(r -> r.cells));
        progress.accept(Triple.of(ResManager.loadKDString("下载中", "PermSheetHelper_63", "hrmp-hrcs-formplugin"), 100L, 98L));
    }

    /**
     * 成员、角色列之后，每条规则一行（规则取前 width 个值，true/false 写为 是/否）
     */
    private void addRuleSheet(String title, List<MemberRoleSheet> list, String keys, String captions, int width,
                              java.util.function.Function<MemberRoleSheet, java.util.stream.Stream<String[]>> rules) {
        // The member lists are copied because Arrays.asList gives a fixed-size list, and addAll on
        // it would throw UnsupportedOperationException.
        List<String> allKeys = new ArrayList<>(MEMBER_KEYS);
        allKeys.addAll(Arrays.asList(keys.split(",")));
        List<String> allCaptions = new ArrayList<>(MEMBER_CAPTIONS);
        allCaptions.addAll(Arrays.asList(captions.split(",")));
        Sheet sheet = addSheet(title, allKeys, allCaptions, null);
        for (MemberRoleSheet member : list) {
            // Every rules array must hold at least width cells, or cells[i] throws
            // ArrayIndexOutOfBoundsException. Cells other than "true" and "false" are copied
            // unchanged, null included.
            List<List<String>> rows = rules.apply(member).map(cells -> {
                List<String> row = new ArrayList<>(Arrays.asList(member.getMemberNumber(), member.getMemberName(),
                        member.getRoleNumber(), member.getRoleName()));
                for (int i = 0; i < width; i++) {
                    row.add("true".equals(cells[i]) ? "是" : "false".equals(cells[i]) ? "否" : cells[i]);
                }
                return row;
            }).sorted((a, b) -> String.join(",", a).compareTo(String.join(",", b))).collect(Collectors.toList());
            rows.forEach(row -> addRow(sheet, row));
        }
    }
}
