/*
 * Serves preview tree nodes for any tree entity whose rows carry a long number, configured by
 * entity, node field, parent field, long-number field, project field and separator. helper picks
 * the entity to query, node prefixes node columns, and filters builds the enabled and project
 * conditions both queries share. getNodeAllParents finds ancestors by rebuilding each prefix of a
 * node's long number, while getHasAdminPermTreeNodeList loads the whole filtered tree once and
 * keeps the direct children of one parent.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;

/**
 * 带长编码的树形结构上的预览节点服务：结构行的节点字段、上级字段、长编码字段、结构方案字段可配
 */
class StructTreeNodeService implements TreeNodeService {

    /**
     * Explicit entity to query; when null, helper chooses one based on nodeField.
     */
    private final String entity;
    /**
     * Field leading from a structure row to its node; null means the row itself is the node, so
     * ids and names are read directly.
     */
    private final String nodeField;
    private final String parentField;
    private final String longNumberField;
    /**
     * Reference to the structure project; null turns off project filtering.
     */
    private final String projectField;
    /**
     * Separator between long-number segments, used literally when prefixes are rebuilt; "." is
     * escaped only for splitting.
     */
    private final String split;

    /**
     * @param entity 结构实体；null 时行政组织取 haos_adminorgstruct，通用实体取打开参数 entityNumber
     * @param nodeField 指向节点的字段；null 时节点即结构行本身
     */
    StructTreeNodeService(String entity, String nodeField, String parentField, String longNumberField, String projectField, String split) {
        this.entity = entity;
        this.nodeField = nodeField;
        this.parentField = parentField;
        this.longNumberField = longNumberField;
        this.projectField = projectField;
        this.split = split;
    }

    private HRBaseServiceHelper helper(IFormView view) {
        // An explicit entity wins; otherwise a node field means the admin org structure service,
        // and no node field means the entity named by the form's "entityNumber" parameter.
        if (entity != null) {
            return new HRBaseServiceHelper(entity);
        }
        return nodeField != null ? PermDBServiceHelper.adminOrgStructDBService
                : new HRBaseServiceHelper((String) view.getFormShowParameter().getCustomParam("entityNumber"));
    }

    private String node(String field) {
        // With nodeField "org", "name" becomes "org.name".
        return nodeField == null ? field : nodeField + "." + field;
    }

    private List<QFilter> filters(List<Long> projects) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        // A project list containing -1, a null list or a missing project field all mean no project
        // restriction.
        if (projectField != null && projects != null && !projects.contains(HRCSBaseConstants.LONG_MINUS_ONE)) {
            filters.add(new QFilter(projectField + ".id", "in", projects));
        }
        return filters;
    }

    @Override
    public Map<Long, List<Pair<Long, String>>> getNodeAllParents(IFormView view, List<Long> nodeIds, List<Long> structProjects) {
        List<QFilter> filters = filters(structProjects);
        DynamicObject[] rows = helper(view).query("", filters.toArray(new QFilter[0]));
        // Rows sharing a long number overwrite each other, so the last one read wins.
        Map<String, DynamicObject> byLongNumber = new HashMap<>();
        for (DynamicObject row : rows) {
            byLongNumber.put(row.getString(longNumberField), row);
        }
        Map<Long, List<Pair<Long, String>>> result = new HashMap<>();
        for (Long id : nodeIds) {
            List<Pair<Long, String>> parents = new ArrayList<>();
            for (DynamicObject row : rows) {
                // Only the first row for a node is used; a node with no row maps to an empty list.
                if (id.equals(row.getLong(node("id")))) {
                    String longNumber = row.getString(longNumberField);
                    // "." is a regex metacharacter, so it is escaped; other separators such as "!"
                    // split as they are.
                    String[] parts = longNumber.split(split.equals(".") ? "\\." : split);
                    StringBuilder prefix = new StringBuilder();
                    for (String part : parts) {
                        // Builds cumulative prefixes: "01.02.03" with "." gives "01", "01.02",
                        // "01.02.03". The last is the node's own row, so the list runs from the
                        // root to the node itself; prefixes with no row are skipped.
                        prefix.append(prefix.length() == 0 ? "" : split).append(part);
                        DynamicObject parent = byLongNumber.get(prefix.toString());
                        if (parent != null) {
                            parents.add(Pair.of(parent.getLong(node("id")), parent.getString(node("name"))));
                        }
                    }
                    break;
                }
            }
            result.put(id, parents);
        }
        return result;
    }

    @Override
    public List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView view, long parentId, List<Long> classifies,
            Set<String> structLongNumbers, QFilter extendFilter, boolean showCompanyName) {
        // classifies is used as the project-id list for filtering.
        List<QFilter> filters = filters(classifies);
        if (extendFilter != null) {
            filters.add(extendFilter);
        }
        // Sorted by long number, so children are returned in long-number order.
        DynamicObject[] all = helper(view).query("", filters.toArray(new QFilter[0]), longNumberField);
        Set<Long> parents = new HashSet<>();
        for (DynamicObject row : all) {
            // Collects every parent id in the filtered tree so leaf status needs no further query.
            parents.add(row.getLong(parentField + ".id"));
        }
        List<Long> permOrgs = PermissionServiceHelper.getAdminOrgIds(RequestContext.get().getCurrUserId());
        List<TreeNodeBean> beans = new ArrayList<>();
        for (DynamicObject row : all) {
            String longNumber = row.getString(longNumberField);
            // Keeps only direct children of parentId; a non-empty structLongNumbers set further
            // limits them to those long numbers.
            if (row.getLong(parentField + ".id") != parentId || !structLongNumbers.isEmpty() && !structLongNumbers.contains(longNumber)) {
                continue;
            }
            TreeNodeBean bean = new TreeNodeBean();
            bean.setId(row.getLong(node("id")));
            bean.setName(row.getString(node("name")));
            bean.setCurrentStructProject(projectField == null ? null : row.getLong(projectField + ".id"));
            // Reads otclassify straight from the row, giving null when it has no value.
            bean.setCurrentClassify(row.get("otclassify") == null ? null : row.getLong("otclassify"));
            // A node is a leaf when no filtered row names it as its parent.
            bean.setLeaf(!parents.contains(bean.getId()));
            // Compares the node id with the current user's admin org ids.
            bean.setHasPerm(permOrgs.contains(bean.getId()));
            bean.setStructLongNumber(longNumber);
            if (showCompanyName) {
                Map<String, Object> label = new HashMap<>();
                label.put("company", row.getString(node("company.name")));
                bean.setLabelPara(label);
            }
            beans.add(bean);
        }
        return beans;
    }
}
