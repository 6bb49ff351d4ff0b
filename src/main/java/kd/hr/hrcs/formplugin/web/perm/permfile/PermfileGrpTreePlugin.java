/*
 * Shows the permission-file groups as a lazily expanded tree in a popup, and when the save button
 * is clicked it assigns the permission files passed in by the opening view to the focused group.
 * When data is bound, initTree builds a synthetic root "0" holding the top-level groups, and
 * queryTreeNodeChildren loads deeper levels as nodes are expanded; both read groups through
 * queryUserGroup. Saving first removes the files' existing memberships and then writes the new
 * ones. It then refilters the parent's list by the parent tree's focused node, clears the
 * operation-rule cache and closes the popup.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;

/**
 * @description 权限档案组管理树插件
 */
public final class PermfileGrpTreePlugin extends AbstractListPlugin implements TreeNodeQueryListener{
	
	/**
	 * Field key used both when filling membership records and in the delete filter, so both steps
	 * always address the same column.
	 */
	private static final String PERMFILE = "permfile";
	
	/** 权限档案组实体标识 */
	private static final String PERMFILEGROUP_ENTITY = "hrcs_permfilegrp";
	
	/** 权限档案组成员关系 */
	private static final String PERMFILEGROUP_RELATION = "hrcs_permfilegrpmember";
	
	/** 权限档案组树控件标识 */
	private static final String PERMFILEGROUP_TREE = "usergrouptree";
	
	/**
	 * Id of the parent view's "all" tree node; when that node is focused, updateTreeView adds no
	 * group filter to the parent list.
	 */
	private static final String ROOTNODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
	
	@Override
	public void initialize() {
		// Registering here makes every node expansion call queryTreeNodeChildren; without it,
		// nodes marked as having children would expand to nothing.
		final TreeView tree = this.getControl(PERMFILEGROUP_TREE);
		tree.addTreeNodeQueryListener(this);
		this.addClickListeners(new String[] {"btnsave"});		
	}

	
	@Override
	public void afterBindData(EventObject e) {
		this.initTree();		
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		TreeView tree = this.getControl(PERMFILEGROUP_TREE);
		Map<String, Object> map = tree.getTreeState().getFocusNode();
		// No focused node means no target group, so nothing is saved.
		if (map == null || map.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择分组", "PermfileGrpTreePlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
			return;
		}
		String id = (String) map.get("id");
		// "0" is the synthetic root built in initTree and is not a real group, so it cannot
		// receive files.
		if ("0".equals(id)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("不允许选择根节点。", "PermfileGrpTreePlugin_1", "hrmp-hrcs-formplugin", new Object[0]));
			return;
		}
		switch (control.getKey().toLowerCase(Locale.ROOT)) {
		case "btnsave":
			// The current user must hold this permission on hrcs_permfilequery before any
			// membership is changed; on failure an error is shown and nothing is written.
			boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "15NPDX/GJFOO", "hrcs_permfilequery", "5=U8YU/Z0W4Z");
			if (!hasRight) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("无“用户授权”的“批量分组”权限，请联系管理员。", "PermfileGrpTreePlugin_4", "hrmp-hrcs-formplugin", new Object[0]));
				return;
			}
			save(id);
			break;
		default:
			break;
		}
		
	}
	
	@ExcludeFromJacocoGeneratedReport
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent event) {
		String parentId = event.getNodeId().toString();
		// The root's children were already added by initTree, so expanding it loads nothing more.
		if ("0".equals(parentId)) {
			return;
		}
		List<Map<String, String>> childNodes = this.queryUserGroup(parentId);
		List<TreeNode> nodes = Lists.newArrayListWithExpectedSize(16);

        for (Map<String, String> map : childNodes) {
            TreeNode groupNode = new TreeNode();
            String id = map.get("id");
            String name = map.get("name");
            groupNode.setParentid(parentId);
            groupNode.setId(id);
            groupNode.setText(name);
            // One extra query per child decides whether the node gets an empty children list,
            // which lets the tree show it as expandable without loading its grandchildren yet.
            List<Map<String, String>> newChildNodes = this.queryUserGroup(id);
            if (null != newChildNodes && newChildNodes.size() > 0) {
				groupNode.addChildren(new ArrayList<>(16));
            }
            nodes.add(groupNode);
        }
		TreeView tv = (TreeView) event.getSource();
		tv.addNodes(nodes);
	}
	
	/**
	 * 树初始化
	 */
	private void initTree() {
		// Top-level groups are stored with parent 0, matching the synthetic root id "0".
		List<Map<String, String>> initData = queryUserGroup("0");
		TreeView tree = this.getView().getControl(PERMFILEGROUP_TREE);

		TreeNode root = new TreeNode();
		root.setParentid("");
		root.setText(ResManager.loadKDString("全部", "PermfileGrpTreePlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
		root.setId("0");
		root.setIsOpened(true);

		for (Map<String, String> map : initData) {
			TreeNode groupNode = new TreeNode();
			groupNode.setParentid("0");
			groupNode.setId(map.get("id"));
			groupNode.setText(map.get("name"));
			List<Map<String, String>> newChildNodes = this.queryUserGroup(map.get("id"));
			if (null != newChildNodes && newChildNodes.size() > 0) {
				groupNode.addChildren(new ArrayList<>(16));
			}
			root.addChild(groupNode);
		}
		tree.addNode(root);
		// The root starts focused, so clicking save before picking a group hits the root-node
		// check in click.
		tree.focusNode(root);
	}
	
	/**
	 * 查询用户组信息
	 * 
	 * @param parentId 父节点Id
	 * @return 用户组信息
	 */
	private List<Map<String, String>> queryUserGroup(String parentId) {
		// parentId must be a numeric string; Long.valueOf throws NumberFormatException otherwise.
		QFilter[] qfArr = new QFilter[] { new QFilter("parent", "=", Long.valueOf(parentId)) };
		HRBaseServiceHelper helper = new HRBaseServiceHelper(PERMFILEGROUP_ENTITY);
		DynamicObjectCollection coll = helper.queryOriginalCollection("id,name,isleaf", qfArr);

		List<Map<String, String>> list = Lists.newArrayListWithExpectedSize(16);
		for (DynamicObject group : coll) {
			Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
			map.put("id", group.getString("id"));
			map.put("name", group.getString("name"));
			map.put("isleaf", group.getString("isleaf"));
			list.add(map);
		}
		return list;
	}
	
	private void save(String nodeId) {
		// Expects comma-separated ids from the opener, e.g. "101,102", which yields two membership
		// rows and a delete filter of permfile in [101, 102].
		String permfiles = this.getView().getFormShowParameter().getCustomParam("permfiles");
		String[] permfileArray = permfiles.split(",");
		List<DynamicObject> relations = Lists.newArrayListWithExpectedSize(permfileArray.length);
		

		QFilter[] qfArr = new QFilter[1];
		List<Long> lstPermfileId = Lists.newArrayListWithExpectedSize(16);
		for (String permfileId : permfileArray) {
			DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(PERMFILEGROUP_RELATION);
			relation.set(PERMFILE, permfileId);
			relation.set("permfilegrp", nodeId);
			relations.add(relation);
			
			lstPermfileId.add(Long.valueOf(permfileId));
		}
		// Deleting before saving leaves each listed file with only its new membership; reversing
		// the order would delete the rows just saved.
		qfArr[0] = new QFilter(PERMFILE, "in", lstPermfileId);
		DeleteServiceHelper.delete(PERMFILEGROUP_RELATION, qfArr);
		SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));

		// Controls are looked up on the parent view by key; if either is missing, the list refresh
		// is skipped but the success message is still shown.
		TreeView tree = this.getView().getParentView().getControl("treeview");
		BillList billList = this.getView().getParentView().getControl("billlistap");

		if (tree != null && billList != null) {
			updateTreeView(tree, billList);
		}
		RoleServiceHelper.removeOperationRuleCache();
		this.getView().getParentView().updateView();
		this.getView().getParentView()
				.showSuccessNotification(ResManager.loadKDString("操作成功", "PermfileGrpTreePlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
		// Pushes the parent view's pending UI updates to the client before this popup closes.
		this.getView().sendFormAction(this.getView().getParentView());
		this.getView().close();
	}
	
	/**
     * 按父页面树的焦点节点过滤并刷新列表
     */
	@ExcludeFromJacocoGeneratedReport
	private void updateTreeView(TreeView tree, BillList billList) {
        // With no focus, the "all" node is focused, which then leads to no group filter below.
        if (tree.getTreeState().getFocusNode() == null) {
            // 如果焦点节点为空初始化焦点节点
            tree.focusNode(new TreeNode("", ROOTNODE_ID, ResManager.loadKDString("全部", "PermfileGrpTreePlugin_2", "hrmp-hrcs-formplugin", new Object[0]), true));
        }
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        String nodeID = (String) map.get("id");
        // For a real group, loads its members and puts id in [member ids] among the list's filters
        // in place of the one an earlier grouping added; e.g. group 5 with files 101 and 102 limits
        // the list to those two rows, and an empty group gives an empty id list.
        if (!ROOTNODE_ID.equals(nodeID)) {
            long groupId = Long.parseLong(nodeID);
            QFilter[] qfArray = new QFilter[1];
            qfArray[0] = new QFilter("permfilegrp", "=", groupId);
            DynamicObject[] col = BusinessDataServiceHelper.load("hrcs_permfilegrpmember",
                    "id, permfilegrp, permfile", qfArray);
            List<Object> permfileIDs = new ArrayList<>(16);
            for (int index = 0; index < col.length; index++) {
                DynamicObject permfile = (DynamicObject) col[index].get(PERMFILE);
                if (null != permfile) {
                    permfileIDs.add(permfile.getPkValue());
                }
            }
            QFilter qf = new QFilter("id", "in", permfileIDs);
            billList.getFilterParameter().getQFilters().removeIf(f -> "id".equals(f.getProperty()) && "in".equals(f.getCP()));
            billList.getFilterParameter().getQFilters().add(qf);
        }
        billList.refresh();
        // Clears the selection so the rows just assigned do not stay selected after the refresh.
        billList.clearSelection();
    }

}
