/*
 * Drives the field rule tree on the coordination rule scheme edit form: a hidden "root" node holds
 * one disabled node per field group from the chosen business object, each with its field nodes as
 * children. When a field node is clicked, RuleSchService loads that field's rule into the view,
 * and the page cache key CACHE_LAST_FIELD_RULE_FOCUS_NODE_ID records which node is current. If
 * RuleSchService.isChange reports unsaved edits, a "GIVE_UP" confirm runs first, and
 * confirmCallBack either moves on or puts the focus back on the previous node.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.coordination.RuleSchService;
import kd.hr.hrcs.common.constants.coordination.RuleSchConstants;

/**
 * 表单插件：协作规则方案编辑页面 - 处理字段规则树
 */
public final class CoordRuleSchFieldTreeEdit extends HRDataBaseEdit implements TreeNodeClickListener, RuleSchConstants {

    /**
     * Adding this plugin as the click listener is what routes fieldtreeview clicks to
     * treeNodeClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getView().getControl("fieldtreeview");
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs on every new record, copied or not, just as afterLoadData does for saved ones. It
        // runs first, so the scene is set before ctrlstrategy changes below.
        RuleSchService.initObjAndScene(this.getView());
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // copyId is the primary key that the list plugin's copy operation passes in, so it must be
        // a Long.
        Object copyId = formShowParameter.getCustomParam("copyId");
        if (copyId != null) {
            DynamicObject ruleSch = RuleSchService.getRuleSch((Long) copyId);
            Object org = this.getModel().getValue("createorg");
            // The source scheme's createorg is used only when the new record has none, but
            // ctrlstrategy is always taken from the source.
            if (org == null) {
                this.getModel().setValue("createorg", ruleSch.get("createorg"));
            }
            this.getModel().setValue("ctrlstrategy", ruleSch.get("ctrlstrategy"));
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        RuleSchService.initObjAndScene(this.getView());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object objectType = dataEntity.get("coordbizobject");
        // The tree is built only once a business object is set, which also lets buildTree read
        // coordbizobject without a null check.
        if (objectType != null) {
            buildTree();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DefaultResult defaultResult = this.getView().getControl("defaultresult");
        // The same cached state, which may be null, is given to both the default result control
        // and the decision table so they stay in step.
        String state = this.getPageCache().get("defaultResultState");
        defaultResult.setPageState(state);
        RuleSchService.getDecisionTable(this.getView()).setPageState(state);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        String nodeId = (String) treeNodeEvent.getNodeId();
        // A true result means a confirm dialog is open, and the click is finished later in
        // confirmCallBack.
        if (this.confirmClick(nodeId)) {
            return;
        }
        this.clickFieldRuleTree(nodeId);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("GIVE_UP".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // The clicked node id comes back as the custom value that confirmClick passed to
                // showConfirm.
                String nodeId = (String) messageBoxClosedEvent.getCustomVaule();
                this.clickFieldRuleTree(nodeId);
            } else {
                TreeView treeView = this.getControl("fieldtreeview");
                String lastNodeId = this.getPageCache().get("CACHE_LAST_FIELD_RULE_FOCUS_NODE_ID");
                // Answering No only moves the focus back to the last node, so the rule for the
                // unsaved node stays loaded.
                treeView.focusNode(new TreeNode(null, lastNodeId, null, null));
            }
        }
    }

    private boolean confirmClick(String nodeId) {
        String lastNodeId = this.getPageCache().get("CACHE_LAST_FIELD_RULE_FOCUS_NODE_ID");
        // Clicking the node that is already current never prompts, even when there are edits.
        if (!nodeId.equals(lastNodeId) && (RuleSchService.isChange(this.getView()))) {
            this.getView().showConfirm(
                    ResManager.loadKDString("是否放弃修改？", "CoordRuleSchEdit_5",
                            "hrmp-hrcs-formplugin", new Object[0]),
                    null, MessageBoxOptions.YesNo, null,
                    new ConfirmCallBackListener("GIVE_UP", this), null, nodeId
            );
            return true;
        }
        return false;
    }

    private void clickFieldRuleTree(String nodeId) {
        // An empty id or the current node's id does nothing, so the rule is not loaded twice.
        if (HRStringUtils.isEmpty(nodeId)) {
            return;
        }

        String lastNodeId = this.getPageCache().get("CACHE_LAST_FIELD_RULE_FOCUS_NODE_ID");
        if (nodeId.equals(lastNodeId)) {
            return;
        }

        Long id = (Long) this.getModel().getValue("id");
        RuleSchService.intRuleFlex(this.getView(), nodeId, id);
        // The cache is written only after intRuleFlex, so a failed load leaves the previous node
        // recorded as current.
        this.getPageCache().put("CACHE_LAST_FIELD_RULE_FOCUS_NODE_ID", nodeId);
        // 重置规则方案是否修改过标识
        RuleSchService.resetBizChanged(this.getView());

    }

    private void buildTree() {
        DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("coordbizobject");
        TreeView treeView = this.getView().getControl("fieldtreeview");
        treeView.setRootVisible(false);
        treeView.setDraggable(false);
        treeView.setDroppable(false);

        DynamicObjectCollection groupCol = dynamicObject.getDynamicObjectCollection("fieldgroupentry");
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject group : groupCol) {
            String groupNum = group.getString("groupnumber");
            String text = group.getString("groupname");
            String nodeId = group.getString("id");
            // Group nodes are disabled so they cannot be selected; only field nodes lead to a
            // rule.
            TreeNode node = new TreeNode("root", nodeId, text, true, groupNum);
            node.setExpend(true);
            node.setIsOpened(true);
            node.setDisabled(true);

            DynamicObjectCollection fieldCol = group.getDynamicObjectCollection("fieldentry");
            for (DynamicObject field : fieldCol) {
                String fieldText = field.getString("fieldname");
                String fieldNodeId = field.getString("id");
                boolean isMustInput = field.getBoolean("ismustinput");
                TreeNode fieldNode = new TreeNode(nodeId, fieldNodeId, fieldText, false, null);
                // The icon shows whether the field is required, using its ismustinput flag.
                if (isMustInput) {
                    fieldNode.setIcon("mustinput");
                } else {
                    fieldNode.setIcon("notmustinput");
                }
                node.addChild(fieldNode);
            }
            nodes.add(node);
        }

        TreeNode root = new TreeNode("", "root", "");
        root.setChildren(nodes);
        treeView.addNode(root);
        treeView.expand("root");

        TreeNode firstNode = null;
        for (TreeNode node : nodes) {
            treeView.expand(node.getId());
            // Takes the first child of the first group that has fields; for groups A with no
            // fields and B with fields x and y, x is focused and loaded.
            if (firstNode == null && !node.getChildren().isEmpty()) {
                firstNode = node.getChildren().get(0);
            }
        }

        if (firstNode != null) {
            treeView.focusNode(firstNode);
            // If the cache already holds x's id, this call returns without loading anything.
            this.clickFieldRuleTree(firstNode.getId());
        }
    }
}
