/*
 * Drives a dialog that shows a tree of fields and returns the field the user picks to the parent
 * form. afterBindData copies the previous selection from the opening parameters into the
 * selectfieldvalue and selectfieldname model fields. It then builds the tree, either from a
 * serialized TreeNode passed in the treenodes parameter or as a single root with id "0". A single
 * click on a node overwrites the two model fields; OK returns them as currNodeId and currNodeName,
 * and a double click returns them at once. These model fields are the only state the handlers
 * share.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public final class EntityFieldTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener {
    /**
     * Custom parameter that carries the tree as the JSON of one root TreeNode, with its children.
     */
    public static final String CustParamKey_TreeNodes = "treenodes";
    public static final String Key_btnOK = "btnok";
    public static final String Key_btnCancel = "btncancel";
    public static final String Key_TreeView = "tv_fields";
    private static final String SELECT_FIELD_VALUE="selectfieldvalue";
    private static final String SELECT_FIELD_NAME="selectfieldname";

    /**
     * 初始化方法
     */
    @Override
    public void initialize() {
        super.initialize();
        // Only the button listeners and the tree-click listener are registered here.
        this.addClickListeners(new String[]{Key_btnOK, Key_btnCancel});
        TreeView tv = this.getView().getControl(Key_TreeView);
        tv.addTreeNodeClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String json = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
        String oldSelectFieldValue = (String) this.getView().getFormShowParameter().getCustomParam(SELECT_FIELD_VALUE);
        String oldSelectFieldName = (String) this.getView().getFormShowParameter().getCustomParam(SELECT_FIELD_NAME);
        // The previous selection is written into the model, so pressing OK without a new click
        // returns that selection unchanged.
        this.getModel().setValue(SELECT_FIELD_VALUE, oldSelectFieldValue);
        this.getModel().setValue(SELECT_FIELD_NAME, oldSelectFieldName);
        this.getView().updateView(SELECT_FIELD_VALUE);
        this.getView().updateView(SELECT_FIELD_NAME);

        if (StringUtils.isNotBlank(json)) {
            fillTreeNodes(json);
        } else {
            addTreeRootNode();
        }

        // The rowindex parameter is cast straight to int. A value of 0 hides the two fields that
        // show the current selection.
        int rowIndex = (int) this.getView().getFormShowParameter().getCustomParam("rowindex");
        if(rowIndex == 0){
            this.getView().setVisible(false,SELECT_FIELD_VALUE,SELECT_FIELD_NAME);
        }
    }

    /**
     * click事件
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
            String currNodeId = (String)this.getModel().getValue(SELECT_FIELD_VALUE);
            String currNodeName = (String)this.getModel().getValue(SELECT_FIELD_NAME);
            // This map is sent back even when nothing is selected, so the parent then receives an
            // empty map.
            HashMap<String, String> returnMap = Maps.newHashMapWithExpectedSize(2);
            if(StringUtils.isNotBlank(currNodeId)){
                // Only ids containing a dot are accepted as fields. An id without one, such as the
                // root "0", shows a tip and leaves the dialog open.
                boolean contains = currNodeId.contains(".");
                if(!contains){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择字段", "TplVariableConfigPlugin_12", "hrmp-hrcs-formplugin"));
                    return;
                }
                returnMap.put("currNodeId", currNodeId);
                returnMap.put("currNodeName", currNodeName);

            }
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        } else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    /**
     * 选择树节点后，记录当前选择的节点的id,name。
     * @param treeNodeEvent 树节点
     */
    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        // The node id becomes the stored value, and the displayed name is taken from the text of
        // the tree's focus node.
        String currNodeValue =  (String)treeNodeEvent.getNodeId();
        TreeView treeView = (TreeView) treeNodeEvent.getSource();
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        this.getModel().setValue(SELECT_FIELD_VALUE,currNodeValue);
        this.getModel().setValue(SELECT_FIELD_NAME, focusNode.get("text"));
    }

    /**
     * 选择树节点，双击
     * @param e
     */
    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e) {
        String currNodeId = (String)e.getNodeId();
        // Ids without a dot, such as the root "0" or a group node, are mapped to blank, so
        // double-clicking them does nothing.
        if (!StringUtils.contains(currNodeId, ".")) {
            currNodeId = "";
        }
        if (StringUtils.isBlank(currNodeId)) {
            return;
        }
        // Like OK, only a field id (with a dot) is returned. The name is whatever the model last
        // held, either from treeNodeClick or from the opening parameters.
        String currNodeName =(String) this.getModel().getValue(SELECT_FIELD_NAME);

        HashMap<String,String> returnMap = Maps.newHashMapWithExpectedSize(2);
        if(StringUtils.isNotBlank(currNodeId)){
            returnMap.put("currNodeId", currNodeId);
            returnMap.put("currNodeName", currNodeName);
        }
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        TreeView treeView = (TreeView) e.getSource();
        // Removes the root id "0" from the checked-id list obtained from the tree state.
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (checkedNodeIds != null) {
            checkedNodeIds.remove("0");
        }
    }

    /**
     * 填充树节点
     * @param strJson 树结点
     */
    private void fillTreeNodes(String strJson) {
        TreeNode rootNode = SerializationUtils.fromJsonString(strJson, TreeNode.class);
        TreeView tree = this.getView().getControl(Key_TreeView);
        tree.addNode(rootNode);
    }

    /**
     * 添加树根结点
     */
    private void addTreeRootNode() {
        // Fallback root with id "0" and an empty parent id, used when no tree JSON is supplied.
        TreeNode root = new TreeNode("", "0", ResManager.loadKDString("单据字段列表", "SubEntitySelectFieldList_0", "hrmp-hrcs-formplugin"));
        TreeView tree = this.getView().getControl(Key_TreeView);
        tree.addNode(root);
    }
}
