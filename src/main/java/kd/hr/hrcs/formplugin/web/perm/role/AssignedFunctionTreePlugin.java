/*
 * Shows a role's assigned functions as a tree and fills the field-permission entry when a function
 * node is clicked. afterBindData reads a JSON map from the page cache, whose keys have the form
 * "appId#entityNumber", and adds one top-level node per key. treeNodeClick splits the clicked id
 * at the first '#' and rebuilds the entry from getFieldPermInfoFromData. That method returns an
 * empty info here, and a subclass may override it.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import java.util.EventObject;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;

/**
 * 已分配功能树：点击功能节点（应用id#实体编码）时展示该实体的字段权限
 */
public class AssignedFunctionTreePlugin extends HRDynamicFormBasePlugin implements TreeNodeClickListener {

    private static final String FIELD_PERM_ENTRY = "fieldpermentry";

    /**
     * treeNodeClick depends on this plugin being added as click listener of the functiontree
     * control.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        TreeView tree = getControl("functiontree");
        tree.addTreeNodeClickListener(this);
    }

    /**
     * 已加载的字段权限（应用id#实体编码）各为一个功能节点，显示实体名称
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Without a cache entry the tree gets no nodes.
        String loaded = getPageCache().get(RoleServiceHelper.ROLE_FIELD_PERM_CACHE);
        if (loaded == null) {
            return;
        }
        TreeView tree = getControl("functiontree");
        // Only the map's keys are used; its values are not read here.
        for (Object key : SerializationUtils.fromJsonString(loaded, Map.class).keySet()) {
            // The entity number is everything after the first '#'; e.g. "123#hrcs_role" gives
            // "hrcs_role", and a key without '#' is used whole because indexOf returns -1.
            String entity = ((String) key).substring(((String) key).indexOf('#') + 1);
            // An empty parent id puts each node at the top level; a null display name falls back
            // to the entity number.
            tree.addNode(new TreeNode("", (String) key, Optional.ofNullable(EntityMetadataCache.getDataEntityType(entity).getDisplayName())
                    .map(LocaleString::getLocaleValue).orElse(entity)));
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        // Null ids and ids without '#' are ignored, so only function nodes rebuild the entry.
        int split = nodeId == null ? -1 : nodeId.indexOf('#');
        if (split < 0) {
            return;
        }
        UserRoleFieldPermInfo info = getFieldPermInfoFromData(nodeId.substring(0, split), nodeId.substring(split + 1));
        // The rebuild runs between beginInit and endInit, and the old rows are deleted first, so
        // the entry holds only the clicked entity's fields.
        getModel().beginInit();
        getModel().deleteEntryData(FIELD_PERM_ENTRY);
        for (FieldPermModel model : info.getFieldPermModelList()) {
            int row = getModel().createNewEntryRow(FIELD_PERM_ENTRY);
            getModel().setValue("fieldnumber", model.getFiledNum(), row);
            getModel().setValue("fieldname", model.getFiledName(), row);
            // Ban flags arrive as text: "true" or "1" checks the box, and anything else, null
            // included, leaves it unchecked.
            getModel().setValue("isbanread", "true".equals(model.getIsBanRead()) || "1".equals(model.getIsBanRead()), row);
            getModel().setValue("isbanwrite", "true".equals(model.getIsBanWrite()) || "1".equals(model.getIsBanWrite()), row);
        }
        getModel().endInit();
        // Redraws the entry control so the rebuilt rows appear.
        getView().updateView(FIELD_PERM_ENTRY);
    }

    /**
     * 角色在一个应用、实体上的字段权限；默认没有
     */
    protected UserRoleFieldPermInfo getFieldPermInfoFromData(String appId, String entityNum) {
        // A fresh info object is returned, so no stored data is read.
        return new UserRoleFieldPermInfo();
    }
}
