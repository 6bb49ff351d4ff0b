/*
 * Tests the permission-file group picker that opens from the permission file list. It shows a
 * lazily loaded group tree, and saving moves the files named in the permfiles parameter into the
 * focused group, then closes and refreshes the parent list. Each test gets a fresh list, a popup
 * opened over it for files 101 and 102, and the popup's tree, held in fields that the helpers and
 * tests share. Group membership is read back from hrcs_permfilegrpmember.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import host.Forms;
import host.Host;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class PermfileGrpTreePluginTest {
    private ListView list;
    private FormView popup;
    private TreeView tree;

    @Before
    public void setUp() {
        Host.reset();
        Host.loadDataFile("examples/permfile.json");
        list = (ListView) Host.open("hrcs_permfilequery", null);
        popup = Forms.open("hrcs_permfilegrptree", Map.of("permfiles", "101,102"), list);
        tree = popup.getControl("usergrouptree");
    }

    private static List<String> ids(TreeNode node) {
        return node.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    /**
     * Maps each permission file to its group; Collectors.toMap throws on a duplicate file key, so
     * equality with a map also proves each file has one membership row.
     */
    private Map<Long, Long> memberships() {
        return Store.select("hrcs_permfilegrpmember", null, null).stream()
                .collect(Collectors.toMap(r -> r.getLong("permfile"), r -> r.getLong("permfilegrp")));
    }

    @Test
    public void treeShowsTopGroupsAndExpandsLazily() {
        TreeNode root = tree.getNodes().get(0);
        assertEquals("全部", root.getText());
        assertEquals("0", tree.getTreeState().getFocusNodeId());
        assertEquals(List.of("5", "7"), ids(root));
        assertNotNull(root.getTreeNode("5").getChildren());
        // Only group 5 has a non-null child list at first, while 7's stays null.
        assertNull(root.getTreeNode("7").getChildren());

        // The tree's first query listener loads group 5's children on demand, bringing in group 6.
        tree.getTreeNodeQueryListeners().get(0).queryTreeNodeChildren(new TreeNodeEvent(tree, "0", "5"));
        assertEquals("平台组", tree.findNode("6").getText());
    }

    @Test
    public void saveMovesFilesToFocusedGroupAndRefiltersParent() {
        ((TreeView) list.getControl("treeview")).treeNodeClick(null, "6");
        tree.treeNodeClick("5", "6");
        // Selecting 101 on the list does not limit the save, which still moves both files passed
        // to the popup.
        list.select(101L);
        Forms.click(popup, "btnsave");

        assertEquals(Map.of(101L, 6L, 102L, 6L), memberships());
        assertTrue(popup.isClosed());
        assertEquals("success: 操作成功", list.lastLog("success: "));
        // After saving, the list's filter is replaced by the ids of the moved files and its
        // selection is cleared.
        assertEquals("[id in [101, 102]]", list.getLastFilters().toString());
        assertTrue(list.getSelectedRows().isEmpty());
    }

    @Test
    public void secondGroupingReplacesTheEarlierGroupFilter() {
        ((TreeView) list.getControl("treeview")).treeNodeClick(null, "7");
        tree.treeNodeClick("0", "7");
        Forms.click(popup, "btnsave");
        popup = Forms.open("hrcs_permfilegrptree", Map.of("permfiles", "103"), list);
        ((TreeView) popup.getControl("usergrouptree")).treeNodeClick("0", "7");
        Forms.click(popup, "btnsave");
        assertEquals(3, list.getRows().size());
    }

    @Test
    public void parentWithoutFocusIsRefreshedUnfiltered() {
        // The list tree has no focused node here, so after the save the list is refreshed without
        // a filter and shows all three rows.
        tree.treeNodeClick("0", "7");
        Forms.click(popup, "btnsave");
        assertEquals(Map.of(101L, 7L, 102L, 7L), memberships());
        assertEquals(3, list.getRows().size());
    }

    @Test
    public void rootOrMissingRightIsRefused() {
        // Saving while the root is still focused is refused with a tip.
        Forms.click(popup, "btnsave");
        assertEquals("tip: 不允许选择根节点。", popup.lastLog("tip: "));

        // User 2 lacks the batch grouping right, so the save fails, memberships stay as loaded,
        // with only file 101 in group 7, and the popup stays open.
        RequestContext.get().setCurrUserId(2L);
        tree.treeNodeClick("5", "6");
        Forms.click(popup, "btnsave");
        assertEquals("error: 无“用户授权”的“批量分组”权限，请联系管理员。", popup.lastLog("error: "));
        assertEquals(Map.of(101L, 7L), memberships());
        assertFalse(popup.isClosed());
    }
}
