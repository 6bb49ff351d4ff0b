/*
 * Builds the administrative-org tree shown during a search. It finds orgs whose name or number
 * contains the text, and adds every ancestor by cutting their structure long numbers at each
 * separator. It then queries those orgs again in long-number order and links them into TreeNodes
 * by parent id.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

/**
 * 行政组织树搜索：命中的组织连同其上级组成一棵树
 */
public final class PermLazyOTSearchTreeHelper {

    private PermLazyOTSearchTreeHelper() {
    }

    /**
     * 名称或编码包含 text 的组织及其上级；无命中时为 null
     */
    public static TreeNode buildSearchedOrgTreeNode(String text, List<Long> structProjects, boolean showCompanyName, IFormView view) {
        List<QFilter> filters = HRPermCommonUtil.getBaseQFilterList();
        filters.add(new QFilter("structproject.id", "in", structProjects));
        QFilter[] base = HRPermCommonUtil.listToQFilters(filters);
        // A TreeSet drops prefixes shared by several matches and keeps them sorted.
        Set<String> longNumbers = new TreeSet<>();
        for (DynamicObject row : PermDBServiceHelper.adminOrgStructDBService.query(PermOTLazyTreeCommonHelper.FIELDS, base)) {
            if (contains(row.getString("adminorg.name"), text) || contains(row.getString("adminorg.number"), text)) {
                String longNumber = row.getString("structlongnumber");
                // With a single-character separator S, long number aSbSc adds aSbSc, then aSb,
                // then a. lastIndexOf then finds no S before index 0 and returns -1, which ends
                // the loop.
                for (int at = longNumber.length(); at > 0; at = longNumber.lastIndexOf(PermOTLazyTreeCommonHelper.SPLIT, at - 1)) {
                    longNumbers.add(longNumber.substring(0, at));
                }
            }
        }
        if (longNumbers.isEmpty()) {
            return null;
        }
        filters.add(new QFilter("structlongnumber", "in", longNumbers));
        // Ordering by long number puts each parent before its children, because a prefix sorts
        // first, so the parent is already in nodes when its child arrives.
        DynamicObject[] rows = PermDBServiceHelper.adminOrgStructDBService.query(PermOTLazyTreeCommonHelper.FIELDS,
                HRPermCommonUtil.listToQFilters(filters), "structlongnumber");
        List<OrgTeamTreeBean> beans = PermOTLazyTreeCommonHelper.toBeans(rows, showCompanyName);
        Map<Long, TreeNode> nodes = new LinkedHashMap<>();
        TreeNode root = null;
        for (int i = 0; i < rows.length; i++) {
            // beans must line up with rows index for index.
            OrgTeamTreeBean bean = beans.get(i);
            String parentId = rows[i].getString("parentorg.id");
            TreeNode node = new TreeNode(parentId, bean.getId().toString(), bean.getName());
            node.setLongNumber(bean.getStructLongNumber());
            node.setDisabled(!bean.isHasPerm());
            node.setIcon("kdfont kdfont-shitizuzhi");
            node.setIsOpened(true);
            node.setChildren(new ArrayList<>());
            // The first node with no linked parent becomes the root, and later nodes with no
            // linked parent are left out of the returned tree.
            TreeNode parent = parentId == null ? null : nodes.get(Long.parseLong(parentId));
            if (parent != null) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            }
            nodes.put(bean.getId(), node);
        }
        return root;
    }

    private static boolean contains(String value, String text) {
        return value != null && value.contains(text);
    }
}
