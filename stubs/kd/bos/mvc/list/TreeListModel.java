// Stand-in for the host platform: the model of a tree list's tree built for an entity type
package kd.bos.mvc.list;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.list.plugin.ListViewPluginProxy;

public class TreeListModel extends ListView.TreeModel {
    private final String pageId;
    private final MainEntityType entityType;

    public TreeListModel(String pageId, MainEntityType entityType) {
        this.pageId = pageId;
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setCache(IPageCache cache) {
    }

    public void setPluginProxy(ListViewPluginProxy proxy) {
    }

    /** The root: built once from the rows of the entity type (by their parent), null when it has none. */
    @Override
    public TreeNode getRoot() {
        if (super.getRoot() == null && host.Store.has(entityType.getName())) {
            TreeNode root = new TreeNode(null, "0", entityType.getDisplayName() == null ? entityType.getName() : entityType.getDisplayName().toString());
            java.util.Map<Object, TreeNode> nodes = new java.util.LinkedHashMap<>();
            java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = host.Store.select(entityType.getName(), null, "longnumber");
            rows.forEach(r -> nodes.put(r.getPkValue(), new TreeNode(null, String.valueOf(r.getPkValue()), r.getString("name"))));
            for (kd.bos.dataentity.entity.DynamicObject r : rows) {
                Object parent = r.get("parent") instanceof kd.bos.dataentity.entity.DynamicObject ? r.getDynamicObject("parent").getPkValue() : null;
                TreeNode node = nodes.get(r.getPkValue());
                TreeNode up = nodes.getOrDefault(parent, root);
                node.setParentid(up.getId());
                up.addChild(node);
            }
            setRoot(root);
        }
        return super.getRoot();
    }
}
