// Stand-in for the host platform: the HR framework's tree list with a tab per value of a list field.
// The tabs come from getTabPage; the selected tab narrows the list (tabFilterKey = tabFilterValue)
// and the tree, whose nodes are the rows of the layout's "groupEntity" that meet the tree filter.
package kd.hr.hbp.formplugin.web.coordination;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public abstract class AbstractTabTreeListPlugin extends StandardTreeListPlugin implements TabSelectListener {
    private static final String TAB = "tabap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.<Tab>getControl(TAB).addTabSelectListener(this);
    }

    @Override
    public void initializeTree(EventObject e) {
        if (currentTab() == null) {
            List<String> tabs = new ArrayList<>();
            for (TabPageAp page : getTabPage(getView().getFormShowParameter())) {
                tabs.add(page.getKey() + ":" + page.getName().getLocaleValue());
            }
            ((FormView) getView()).ui(TAB).put("tabs", tabs);
            if (!tabs.isEmpty()) {
                this.<Tab>getControl(TAB).activeTab(tabs.get(0).substring(0, tabs.get(0).indexOf(':')));
            }
        }
        setCustomerParam();
        initTreeToolbar(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        buildTree();
    }

    /** The tree: a root and the group rows that meet the tree filter. */
    private void buildTree() {
        String entity = ((FormView) getView()).getLayout().getString("groupEntity");
        TreeNode root = new TreeNode("", "root", "全部");
        for (DynamicObject row : host.Store.select(entity, getTreeModel().getTreeFilter().toArray(new QFilter[0]), "number")) {
            root.addChild(new TreeNode("root", String.valueOf(row.getPkValue()), String.valueOf(row.get("name"))));
        }
        getTreeModel().setRoot(root);
        TreeView tree = getTreeListView().getTreeView();
        tree.deleteAllNodes();
        tree.addNode(root);
    }

    public void setCustomerParam() {
    }

    public void initTreeToolbar(EventObject e) {
    }

    protected String currentTab() {
        return this.<Tab>getControl(TAB).getCurrentTab();
    }

    protected abstract Object tabFilterValue(String tabKey);

    protected abstract String tabFilterKey();

    protected abstract TabPageAp[] getTabPage(FormShowParameter para);

    @Override
    public void tabSelected(TabSelectEvent evt) {
        this.<Tab>getControl(TAB).activeTab(evt.getTabKey());
        getTreeModel().getTreeFilter().clear();
        initializeTree(evt);
        buildTree();
        ((ListView) getView()).refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (currentTab() != null) {
            e.getQFilters().add(new QFilter(tabFilterKey(), "=", tabFilterValue(currentTab())));
        }
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        if (!"root".equals(e.getNodeId())) {
            e.addQFilter(new QFilter("group", "=", e.getNodeId()));
        }
    }
}
