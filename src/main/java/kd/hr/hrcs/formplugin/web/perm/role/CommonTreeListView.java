/*
 * Tree-list view whose tree model is built from the metadata of a configurable entity type. On
 * initialize it wires the new, edit and delete buttons to itself and obtains the model lazily. If
 * the model has no root, it asks the plugins to build one through the list plugin proxy, then lets
 * plugins set params and the tree toolbar. Button clicks and node refreshes are forwarded to the
 * same proxy and tree view.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.IListView;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.list.TreeListModel;

/**
 * @Description 通用版 - 树型列表
 */
public class CommonTreeListView extends AbstractTreeListView implements ClickListener {

    /**
     * Depth passed to getTreeNode in refreshTreeNode; a node not found within it makes the refresh
     * a no-op.
     */
    private static final int MAX_LEVEL = 20;

    private ListViewPluginProxy pluginProxy;
    private String entitytype;

    public String getEntitytype() {
        return entitytype;
    }

    public void setEntitytype(String entitytype) {
        this.entitytype = entitytype;
    }

    public CommonTreeListView(String entitytype) {
        this.entitytype = entitytype;
    }

    /**
     * Leaves entitytype null, so setEntitytype must be called before getTreeModel first builds the
     * model.
     */
    public CommonTreeListView() {

    }

    @Override
    public void initialize(IListView view, TreeView tv) {
        super.initialize(view, tv);

        // The proxy comes from the view's services and is needed by click and by the tree model,
        // so it is set before anything else.
        pluginProxy = (ListViewPluginProxy) view.getService(FormViewPluginProxy.class);
        this.pluginProxy.setTreeListView(this);

        addButtonClickListener("btnnew", "btnedit", "btndel");

        this.treeModel = this.getTreeModel();
        //初始化根节点
        this.root = this.treeModel.getRoot();
        // Only when the model has no root are plugins asked to build one. The result is added to
        // the tree view only if non-null, then stored back on the model.
        if (this.root == null) {
            this.pluginProxy.fireInitializeTree();

            this.root = treeModel.getRoot();
            if (this.root != null) {
                tv.addNode(root);
            }
            treeModel.setRoot(root);
        }

        if (!treeModel.isRootVisable()) {
            tv.setRootVisible(false);
        }

        pluginProxy.fireSetCustomerParam();
        pluginProxy.fireInitTreeToolbar();
    }

    private void addButtonClickListener(String... ctlKeys) {
        for (String ctlKey : ctlKeys) {
            Button btn = (Button) this.view.getControl(ctlKey);
            // Buttons absent from the view are skipped, so forms lacking any of the three keys
            // still initialize.
            if (btn != null) {
                btn.addClickListener(this);
            }
        }
    }

    /**
     * Every wired button click goes to the plugins as a tree toolbar click, without checking which
     * button it came from.
     */
    public void click(EventObject eventObject) {
        pluginProxy.fireTreeToolbarClick(eventObject);
    }

    @Override
    public void refreshTreeNode(String nodeId) {
        TreeNode node = this.getRoot().getTreeNode(nodeId,MAX_LEVEL);
        if(node == null){
            return;
        }

        List<TreeNode> childNodes = node.getChildren();
        // An empty child list is replaced by null before the node is redrawn.
        if(childNodes!= null && childNodes.size() == 0){
            node.setChildren(null);
        }

        this.getTreeView().updateNode(node);
        Map<String, Object> focusNode = this.getTreeView().getTreeState().getFocusNode();
        // With no focused node, the refreshed node takes focus. Otherwise the current focus is
        // restored from its stored parentid, id and text.
        if(focusNode == null){
            this.getTreeView().focusNode(node);
        }
        else {
            String parentId= (String) focusNode.get("parentid");
            String id= (String) focusNode.get("id");
            String text= (String) focusNode.get("text");
            TreeNode node4Focus=new TreeNode(parentId,id,text);
            this.getTreeView().focusNode(node4Focus);
        }
    }

    @Override
    public ITreeModel getTreeModel() {
        // Built once per view for entitytype and given the page cache and the plugin proxy; later
        // calls return the same model.
        if (this.treeModel == null) {
            MainEntityType groupType = (MainEntityType) EntityMetadataCache.getDataEntityType(entitytype);
            this.treeModel = new TreeListModel(this.view.getPageId(), groupType);

            IPageCache pageCache = this.view.getService(IPageCache.class);
            ((TreeListModel)this.treeModel).setCache(pageCache);

            ((TreeListModel)this.treeModel).setPluginProxy((ListViewPluginProxy) this.view.getService(FormViewPluginProxy.class));
        }

        return this.treeModel;
    }

}
