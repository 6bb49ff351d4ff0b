// Stand-in for the host platform: an open list (or tree list). It asks its plug-ins for filters and
// a data provider, shows the rows of its bill's entity from the store, keeps the selection, and for
// a tree list keeps the tree model and turns node clicks into list filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.list.plugin.ITreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<String> shownRows = new ArrayList<>();
    private List<QFilter> lastFilters = new ArrayList<>();
    private TreeListView treeListView;
    private kd.bos.list.AbstractTreeListView customTreeListView;
    private final kd.bos.list.plugin.ListViewPluginProxy pluginProxy = new kd.bos.list.plugin.ListViewPluginProxy(this);
    private boolean needRefreshTree;
    private int pageStart;
    private int pageSize = 10000;
    private final List<QFilter> fastFilters = new ArrayList<>();

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) param;
    }

    @Override
    public String getBillFormId() {
        return getListShowParameter().getBillFormId();
    }

    @Override
    public String getEntityId() {
        return host.Meta.entityOf(getBillFormId());
    }

    public void setNeedRefreshTree(boolean need) {
        this.needRefreshTree = need;
    }

    public boolean isNeedRefreshTree() {
        return needRefreshTree;
    }

    /** Makes the tree of a tree list and lets the plug-ins build it. */
    public void initTree() {
        treeListView = new TreeListView();
        com.alibaba.fastjson.JSONObject custom = layout.getJSONObject("treeListView");
        if (custom != null) {
            // the layout names the tree's class and its properties; the tree builds itself
            customTreeListView = com.alibaba.fastjson.JSON.toJavaObject(custom.getJSONObject("properties"),
                    host.Forms.<kd.bos.list.AbstractTreeListView>classOf(custom.getString("class")));
            customTreeListView.initialize(this, treeListView.getTreeView());
            TreeNode customRoot = customTreeListView.getTreeModel().getRoot();
            if (customRoot != null && treeListView.getTreeView().findNode(customRoot.getId()) == null) {
                treeListView.getTreeView().addNode(customRoot);
            }
            return;
        }
        fire(ITreeListPlugin.class, p -> p.initializeTree(new EventObject(this)));
        TreeNode root = treeListView.model.getRoot();
        if (root != null && treeListView.getTreeView().findNode(root.getId()) == null) {
            treeListView.getTreeView().addNode(root);
        }
    }

    /** The list control: the layout's "root" key, else "billlistap". */
    @Override
    public kd.bos.form.control.Control getRootControl() {
        return getControl(layout.getString("root") == null ? "billlistap" : layout.getString("root"));
    }

    /** The user starts a chat about the selected rows. */
    public void chat() {
        kd.bos.list.events.ChatEvent e = new kd.bos.list.events.ChatEvent(this);
        fire(IListPlugin.class, p -> p.chat(e));
        log(e.isCancel() ? "chat cancelled" : "chat opened");
    }

    @Override
    public ITreeListView getTreeListView() {
        return customTreeListView != null ? customTreeListView : treeListView;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : selected.get(selected.size() - 1);
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    /** The user selects rows by primary key. */
    public void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            ListSelectedRow r = new ListSelectedRow(host.Store.key(pk));
            DynamicObject row = host.Store.find(getEntityId(), pk);
            if (row != null) {
                r.setNumber(row.getString("number"));
                r.setName(row.get("name") == null ? null : row.get("name").toString());
            }
            selected.add(r);
        }
        ListRowClickEvent e = new ListRowClickEvent(this, selected);
        fire(IListPlugin.class, p -> p.listRowClick(e));
    }

    @Override
    protected ListSelectedRowCollection selectedForOperation() {
        return selected;
    }

    /** Queries the rows the list shows now. */
    @Override
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this);
        fire(IListPlugin.class, p -> p.setFilter(e));
        List<QFilter> filters = new ArrayList<>(getListShowParameter().getListFilterParameter().all());
        filters.addAll(e.getQFilters());
        filters.addAll(fastFilters);
        if (treeListView != null && treeListView.nodeFilters != null) {
            filters.addAll(treeListView.nodeFilters);
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fire(IListPlugin.class, p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setEntityId(getEntityId());
        provider.setQFilters(filters);
        provider.setOrderByExpr(e.getOrderBy() != null ? e.getOrderBy() : getListShowParameter().getListFilterParameter().getOrderBy());
        lastFilters = filters;
        rows = provider.getData(pageStart, pageSize);
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, rows);
        fire(IListPlugin.class, p -> p.beforePackageData(before));
        shownRows.clear();
        List<String> columns = layout.getJSONArray("columns") == null ? null : layout.getJSONArray("columns").toJavaList(String.class);
        for (DynamicObject row : rows) {
            StringBuilder b = new StringBuilder();
            for (String col : columns == null ? new ArrayList<>(row.values().keySet()) : columns) {
                Object v = row.get(col);
                PackageDataEvent pe = new PackageDataEvent(this, col, row, v instanceof DynamicObject ? ((DynamicObject) v).getString("name") : v);
                fire(IListPlugin.class, p -> p.packageData(pe));
                if (b.length() > 0) {
                    b.append(" | ");
                }
                b.append(col).append('=').append(pe.getFormatValue());
            }
            shownRows.add(b.toString());
        }
    }

    /** The user turns to a page of the list: rows from start, at most size of them. */
    public void setPage(int start, int size) {
        pageStart = start;
        pageSize = size;
        refresh();
    }

    /** The user types into the list's quick search over some fields ("number,name"); blank clears it. */
    public void fastSearch(String fields, String text) {
        fastFilters.clear();
        if (text != null && !text.isEmpty()) {
            QFilter f = null;
            for (String field : fields.split(",")) {
                f = f == null ? new QFilter(field, "like", "%" + text + "%") : f.or(field, "like", "%" + text + "%");
            }
            f.setOriginValue(fields + "#" + text);
            fastFilters.add(f);
        }
        refresh();
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public List<String> getShownRows() {
        return shownRows;
    }

    public List<QFilter> getLastFilters() {
        return lastFilters;
    }

    /** The user clicks a node of the tree list's tree. */
    public void clickNode(String nodeId) {
        TreeNode node = treeListView.getTreeView().findNode(nodeId);
        treeListView.getTreeView().treeNodeClick(node == null ? null : node.getParentid(), nodeId);
        treeListView.model.setCurrentNodeId(nodeId);
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(this, nodeId);
        fire(ITreeListPlugin.class, p -> p.buildTreeListFilter(e));
        treeListView.nodeFilters = e.getQFilters();
        TreeNodeEvent te = new TreeNodeEvent(treeListView.getTreeView(), node == null ? null : node.getParentid(), nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(treeListView.getTreeView().getTreeNodeClickListeners())) {
            l.treeNodeClick(te);
        }
        refresh();
    }

    @Override
    protected void doOperation(String key, String type, OperationResult result) {
        switch (type) {
            case "new":
                openBill(null, OperationStatus.ADDNEW);
                return;
            case "modify":
            case "view":
                if (!selected.isEmpty()) {
                    openBill(getCurrentSelectedRowInfo().getPrimaryKeyValue(), "view".equals(type) ? OperationStatus.VIEW : OperationStatus.EDIT);
                }
                return;
            case "delete":
                for (ListSelectedRow r : selected) {
                    if (host.Store.delete(getEntityId(), r.getPrimaryKeyValue())) {
                        result.getSuccessPkIds().add(r.getPrimaryKeyValue());
                    }
                }
                selected.clear();
                return;
            case "copy":
                if (!selected.isEmpty()) {
                    host.Forms.showCopy(this, getBillFormId(), getCurrentSelectedRowInfo().getPrimaryKeyValue());
                }
                return;
            case "returndata":
                returnData = selected;
                close();
                log("return " + selected);
                return;
            case "refresh":
                if (treeListView != null && treeListView.model.getCurrentNodeId() != null) {
                    treeListView.refreshTreeNode(String.valueOf(treeListView.model.getCurrentNodeId()));
                }
                refresh();
                return;
            case "submit":
            case "audit":
            case "unaudit":
            case "enable":
            case "disable":
                for (ListSelectedRow r : selected) {
                    DynamicObject row = host.Store.find(getEntityId(), r.getPrimaryKeyValue());
                    if (row != null) {
                        host.Forms.applyStatus(row, type);
                        result.getSuccessPkIds().add(r.getPrimaryKeyValue());
                    }
                }
                return;
            default:
                super.doOperation(key, type, result);
        }
    }

    /** Opens the bill of a row (or a new bill), as a double click or the new button does. */
    public void openBill(Object pk, OperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(getBillFormId());
        p.setPkId(pk);
        p.setStatus(status);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        fire(IListPlugin.class, pl -> pl.beforeShowBill(e));
        if (!e.isCancel()) {
            showForm(p);
        }
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.plugin.FormViewPluginProxy.class) {
            return type.cast(pluginProxy);
        }
        return type == kd.bos.form.IPageCache.class ? type.cast(pageCache) : super.getService(type);
    }

    /** The tree of a tree list. */
    public class TreeListView implements ITreeListView {
        private final TreeModel model = new TreeModel();
        private List<QFilter> nodeFilters;

        @Override
        public ITreeModel getTreeModel() {
            return model;
        }

        @Override
        public TreeView getTreeView() {
            String key = layout.getString("tree") == null ? "treeview" : layout.getString("tree");
            return getControl(key);
        }

        @Override
        public void refreshTreeNode(String nodeId) {
            RefreshNodeEvent e = new RefreshNodeEvent(this, nodeId);
            fire(ITreeListPlugin.class, p -> p.refreshNode(e));
            TreeNode node = getTreeView().findNode(nodeId);
            if (node != null && e.getChildNodes() != null) {
                node.setChildren(e.getChildNodes());
            }
        }

        @Override
        public void focusNode(String nodeId) {
            getTreeView().treeNodeClick(null, nodeId);
            model.setCurrentNodeId(nodeId);
        }
    }

    /** The model of the tree of a tree list. */
    public static class TreeModel implements ITreeModel {
        private TreeNode root;
        private Object currentNodeId;
        private final List<QFilter> treeFilter = new ArrayList<>();

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public void setRoot(TreeNode root) {
            this.root = root;
        }

        @Override
        public Object getCurrentNodeId() {
            return currentNodeId;
        }

        @Override
        public void setCurrentNodeId(Object id) {
            currentNodeId = id;
        }

        /**
         * An empty body in this stub: nothing about the node is reloaded. A refresh of children
         * here goes through TreeListView.refreshTreeNode, which asks the tree-list plug-ins for
         * the child nodes.
         */
        @Override
        public void refreshNode(Object id) {
        }

        @Override
        public boolean isRootVisable() {
            return true;
        }

        @Override
        public List<QFilter> getTreeFilter() {
            return treeFilter;
        }
    }
}
