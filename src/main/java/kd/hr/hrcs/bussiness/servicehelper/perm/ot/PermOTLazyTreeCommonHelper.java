/*
 * Builds the data for a lazily loaded administrative-organization tree from structure rows queried
 * through PermDBServiceHelper.adminOrgStructDBService. Each query starts from
 * HRPermCommonUtil.getBaseQFilterList (enabled and current version) and appends its own
 * conditions; descendants depends on where those conditions sit in that list. Structure rows
 * become OrgTeamTreeBean through toBeans, which adds the leaf flag and the current user's
 * permission flag. Pre-selected organizations come from the form's "checkValue" custom parameter,
 * read as a JSON object or JSON text whose keys are organization ids.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

/**
 * 行政组织懒加载树的公共方法（数据取自行政组织结构 haos_adminorgstruct）
 */
public final class PermOTLazyTreeCommonHelper {

    /**
     * Columns selected for structure rows; toBeans and getLongestCommonStructLongNumber read
     * adminorg sub-fields, otclassify and structlongnumber from them.
     */
    static final String FIELDS = "id,adminorg,structproject,parentorg,structlongnumber,otclassify,enable";
    /**
     * Segment separator inside structlongnumber; descendants appends it to a parent's long number,
     * so "A!B" matches "A!B!%" but not "A!BC".
     */
    static final String SPLIT = "!";

    private PermOTLazyTreeCommonHelper() {
    }

    /**
     * 结构方案的根组织；无数据时返回 id 为空的节点
     */
    public static TreeNode buildRootNode(List<Long> structProjectIds, IFormView view) {
        List<QFilter> filters = HRPermCommonUtil.getBaseQFilterList();
        filters.add(new QFilter("structproject.id", "in", structProjectIds));
        filters.add(new QFilter("parentorg", "is null", null));
        DynamicObject[] rows = PermDBServiceHelper.adminOrgStructDBService.query(FIELDS,
                HRPermCommonUtil.listToQFilters(filters), "structlongnumber");
        // When there is no root row, a node with empty id and text is returned instead of null, so
        // callers can test the id.
        if (rows.length == 0) {
            return new TreeNode("", "", "");
        }
        // Rows are sorted by structlongnumber, so with several projects only the root with the
        // smallest long number is used; the node's parent id is empty and its id is the admin org
        // id.
        TreeNode root = new TreeNode("", rows[0].getString("adminorg.id"), rows[0].getString("adminorg.name"));
        root.setChildren(new ArrayList<>());
        root.setIsOpened(true);
        root.setIcon("kdfont kdfont-shitizuzhi");
        root.setLongNumber(rows[0].getString("structlongnumber"));
        return root;
    }

    /**
     * 预选的组织：checkValue 的键为组织id
     */
    public static List<Long> getSelectedOrgIds(IFormView view, JSONObject checkValue) {
        // Each key must parse as a long, so a non-numeric key throws NumberFormatException; a null
        // checkValue gives an empty list.
        return checkValue == null ? new ArrayList<>() : checkValue.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
    }

    /**
     * 预选的组织：打开参数 checkValue
     */
    public static List<Long> getSelectedOrgIds(IFormView view) {
        return getSelectedOrgIds(view, checkValue(view));
    }

    private static JSONObject checkValue(IFormView view) {
        Object value = view.getFormShowParameter().getCustomParam("checkValue");
        // Accepts the parameter either as a parsed JSON object or as JSON text; any other type, or
        // a missing parameter, gives null.
        return value instanceof JSONObject ? (JSONObject) value : value instanceof String ? JSONObject.parseObject((String) value) : null;
    }

    public static List<Long> getOrgIdsByEntry(IFormView view) {
        // Entry rows with a null or empty id are dropped before parsing, so blank rows do not
        // throw.
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString("id"))
                .filter(id -> id != null && !id.isEmpty()).map(Long::parseLong).collect(Collectors.toList());
    }

    /**
     * 已选组织（打开参数 checkValue：组织id → {includesub}）作为分录初始行
     */
    public static List<OrgTeamTreeBean> buildEntryData(IFormView view, String structProjectId, boolean showCompanyName) {
        JSONObject value = checkValue(view);
        List<OrgTeamTreeBean> beans = new ArrayList<>();
        if (value == null) {
            return beans;
        }
        for (String id : value.keySet()) {
            // Organizations not found in the given structure project are left out; includesub is
            // true only when the value under that key is present and its includesub is true.
            OrgTeamTreeBean bean = getAdminOrgInfoById(Long.parseLong(id), structProjectId, showCompanyName);
            if (bean != null) {
                JSONObject item = value.getJSONObject(id);
                bean.setIncludesub(item != null && item.getBooleanValue("includesub"));
                beans.add(bean);
            }
        }
        return beans;
    }

    /**
     * Counts descendants at every depth, not only direct children, using the same query as
     * getAllChildrenByParentId.
     */
    public static int getAllChildrenCountByParentId(Long parentId, List<Long> structProjects) {
        return descendants(parentId, structProjects).length;
    }

    public static List<OrgTeamTreeBean> getAllChildrenByParentId(Long parentId, List<Long> structProjects, boolean showCompanyName, IFormView view) {
        return toBeans(descendants(parentId, structProjects), showCompanyName);
    }

    public static OrgTeamTreeBean getAdminOrgInfoById(Long orgId, String structProjectId, boolean showCompanyName) {
        List<QFilter> filters = HRPermCommonUtil.getBaseQFilterList();
        filters.add(new QFilter("adminorg.id", "=", orgId));
        filters.add(new QFilter("structproject.id", "=", Long.parseLong(structProjectId)));
        List<OrgTeamTreeBean> beans = toBeans(PermDBServiceHelper.adminOrgStructDBService.query(FIELDS,
                HRPermCommonUtil.listToQFilters(filters)), showCompanyName);
        // Null when the organization has no row in that project; otherwise the first matching row.
        return beans.isEmpty() ? null : beans.get(0);
    }

    /**
     * 各行 structlongnumber 按分隔符切分后最长的公共前段，例如 A!B!C 与 A!B!D 得 A!B；无数据时为空串
     */
    public static String getLongestCommonStructLongNumber(String splitRegex, DynamicObject[] items) {
        if (items == null || items.length == 0) {
            return "";
        }
        List<String[]> parts = Arrays.stream(items).map(it -> it.getString("structlongnumber").split(splitRegex))
                .collect(Collectors.toList());
        List<String> common = new ArrayList<>();
        // Index i is kept only while every row has a segment at i and all of those segments are
        // equal; the first row that runs out or differs ends the loop. A single row "X!Y" returns
        // "X!Y" whole.
        for (int i = 0; ; i++) {
            int index = i;
            if (parts.stream().anyMatch(p -> p.length <= index) || parts.stream().map(p -> p[index]).distinct().count() > 1) {
                break;
            }
            common.add(parts.get(0)[i]);
        }
        // Joins with the unescaped form of splitRegex, because the split argument is a regex and
        // may contain an escape.
        return String.join(StringEscapeUtils.unescapeJava(splitRegex), common);
    }

    private static DynamicObject[] descendants(Long parentId, List<Long> structProjects) {
        List<QFilter> filters = HRPermCommonUtil.getBaseQFilterList();
        filters.add(new QFilter("adminorg.id", "=", parentId));
        filters.add(new QFilter("structproject.id", "in", structProjects));
        // First finds the parent's own row in any of the projects; if it has none, the result is
        // an empty array.
        DynamicObject[] parents = PermDBServiceHelper.adminOrgStructDBService.query(FIELDS, HRPermCommonUtil.listToQFilters(filters));
        if (parents.length == 0) {
            return new DynamicObject[0];
        }
        // Removes the adminorg.id condition (index 2, after the two base filters), keeping enable,
        // current version and the project list so the second query spans the subtree.
        filters.remove(filters.size() - 2);
        // Uses only the first parent row's long number; for parent "A!B" the pattern "A!B!%"
        // matches every deeper row but not the parent itself.
        filters.add(new QFilter("structlongnumber", "like", parents[0].getString("structlongnumber") + SPLIT + "%"));
        return PermDBServiceHelper.adminOrgStructDBService.query(FIELDS, HRPermCommonUtil.listToQFilters(filters), "structlongnumber");
    }

    /**
     * 结构行转为树节点信息：是否叶子、当前用户是否有管理权限、公司名称标签
     */
    static List<OrgTeamTreeBean> toBeans(DynamicObject[] rows, boolean showCompanyName) {
        Set<Long> parents = new HashSet<>();
        if (rows.length > 0) {
            // The parent-id set is built from all enabled current structure rows in every project,
            // not only the rows passed in, and is skipped when there are no rows.
            QFilter[] all = HRPermCommonUtil.listToQFilters(HRPermCommonUtil.getBaseQFilterList());
            for (DynamicObject row : PermDBServiceHelper.adminOrgStructDBService.query("parentorg", all)) {
                parents.add(row.getLong("parentorg.id"));
            }
        }
        List<Long> permOrgs = PermissionServiceHelper.getAdminOrgIds(RequestContext.get().getCurrUserId());
        List<OrgTeamTreeBean> beans = new ArrayList<>();
        for (DynamicObject row : rows) {
            OrgTeamTreeBean bean = new OrgTeamTreeBean();
            bean.setId(row.getLong("adminorg.id"));
            bean.setName(row.getString("adminorg.name"));
            bean.setNumber(row.getString("adminorg.number"));
            // An organization is a leaf when no structure row names it as parentorg.
            bean.setLeaf(!parents.contains(bean.getId()));
            // Permission is membership in the admin org ids of the current request user, fetched
            // once per call.
            bean.setHasPerm(permOrgs.contains(bean.getId()));
            bean.setStructLongNumber(row.getString("structlongnumber"));
            bean.setCurrentClassify(row.getLong("otclassify"));
            bean.setStructProject(row.getLong("structproject.id"));
            // labelPara stays null when company names are not requested.
            if (showCompanyName) {
                Map<String, Object> label = new HashMap<>();
                label.put("company", row.getString("adminorg.company.name"));
                bean.setLabelPara(label);
            }
            beans.add(bean);
        }
        return beans;
    }
}
