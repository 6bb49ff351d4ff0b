/*
 * Lets a user pick dimension values in a tree, with the entry rows as the state that every step
 * reads and changes. On creation it fetches rows through PermCommonTreeHelper and nests each under
 * the row whose long number is its own up to the last '.'. Nodes found in the checkedValue
 * parameter are checked and listed. Checking a node adds a row, unchecking removes every row with
 * that id, and a click hands the view to PermCommonTreeHelper.handleOk.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermCommonTreeHelper;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 通用树形维度值选择：维度实体（打开参数 entityNumber）按长编码成树，已选值（checkedValue）勾选并列入分录，
 * 勾选、取消节点增删分录行，确定时返回分录行
 */
public final class PermCommonTreePlugin extends HRDynamicFormBasePlugin implements TreeNodeCheckListener {

    /**
     * Each row holds id, name and includesub for one chosen value.
     */
    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        TreeView treeView = getControl("treeview");
        treeView.addTreeNodeCheckListener(this);
        // click does not check which control fired, so any click routed to this plugin runs
        // handleOk.
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // 已选值：id → 是否包含下级
        Map<String, Boolean> checked = new HashMap<>();
        // checkedValue must be a JSON string. Values are gathered from every group and dimension,
        // keyed by id as text. includeSub counts only when it is Boolean.TRUE, and an id repeated
        // across dimensions keeps the last flag seen.
        RoleDataPermModel checkedValue = SerializationUtils.fromJsonString((String) getView().getFormShowParameter().getCustomParam("checkedValue"),
                RoleDataPermModel.class);
        checkedValue.getDimGroupMap().values().forEach(group -> group.getDimMap().values().forEach(dim -> dim.getDimValues().values()
                .forEach(value -> checked.put(String.valueOf(value.get("id")), Boolean.TRUE.equals(value.get("includeSub"))))));
        DynamicObject[] rows = PermCommonTreeHelper.getInstance().getDataInfo(getView(), null, true);
        // Sorting by long number puts every parent before its children, because a prefix sorts
        // before longer text that starts with it ("01" before "01.02"). As a result the parent's
        // id is already in the map when a child is added.
        Arrays.sort(rows, Comparator.comparing(row -> row.getString("longnumber")));
        Map<String, String> idByLongNumber = new HashMap<>();
        TreeView treeView = getControl("treeview");
        for (DynamicObject row : rows) {
            String longNumber = row.getString("longnumber");
            idByLongNumber.put(longNumber, row.getString("id"));
            // The parent key is the text before the last '.': "01.02.03" gives "01.02". A number
            // without '.' gives "", and Math.max avoids substring(0, -1). Such nodes, and any node
            // whose parent row is absent, get parent id "" and sit at the top level.
            TreeNode node = new TreeNode(idByLongNumber.getOrDefault(longNumber.substring(0, Math.max(0, longNumber.lastIndexOf('.'))), ""),
                    row.getString("id"), row.getString("name"));
            treeView.addNode(node);
            // Checked ids that match no fetched row are neither checked nor listed.
            if (checked.containsKey(node.getId())) {
                treeView.checkNode(node);
                addRow(node.getId(), node.getText(), checked.get(node.getId()));
            }
        }
    }

    private void addRow(String id, String name, boolean includeSub) {
        int row = getModel().createNewEntryRow(ENTRY);
        getModel().setValue("id", id, row);
        getModel().setValue("name", name, row);
        getModel().setValue("includesub", includeSub, row);
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        // Node ids here are numeric text; Long.valueOf below throws NumberFormatException on
        // anything else.
        String id = (String) evt.getNodeId();
        if (evt.getChecked()) {
            // The name is re-read with an id filter and taken from the first row returned; a newly
            // checked node always starts with includesub false.
            DynamicObject row = PermCommonTreeHelper.getInstance().getDataInfo(getView(), new QFilter("id", "=", Long.valueOf(id)), true)[0];
            addRow(id, row.getString("name"), false);
        } else {
            DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY);
            // The loop runs backwards so a deletion does not shift rows still to be visited, and
            // every row with the id is removed, duplicates included.
            for (int index = rows.size() - 1; index >= 0; index--) {
                if (id.equals(rows.get(index).getString("id"))) {
                    getModel().deleteEntryRow(ENTRY, index);
                }
            }
        }
        // Redraws the entry after either branch.
        getView().updateView(ENTRY);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        PermCommonTreeHelper.handleOk(getView());
    }
}
