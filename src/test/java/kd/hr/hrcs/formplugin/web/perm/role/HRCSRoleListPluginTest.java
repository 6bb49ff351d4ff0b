/*
 * Opens the role list with a group tree beside it and checks the shown role rows, the tree toolbar
 * delete action, and how refreshing a tree node resets its children and focus.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.ListView;

public class HRCSRoleListPluginTest {

    @Before
    public void setUp() {
        host.Host.reset();
        host.Host.loadDataFile("examples/perm.json");
    }

    @Test
    public void listShowsRoleNamesUnderTheGroupTree() {
        host.Store.find("hrcs_role", "R2").set("number", "stale");
        ListView view = (ListView) host.Host.open("hrcs_rolelist", null);
        assertEquals("[number=ROLE01 | name=薪酬专员, number=ROLE02 | name=招聘专员]", view.getShownRows().toString());

        TreeView tree = view.getTreeListView().getTreeView();
        assertEquals("全部角色组", tree.getNodes().get(0).getChildren().get(0).getText());
        // The delete button is routed to the tree toolbar, as the log entry records.
        host.Forms.click(view, "btndel");
        assertEquals("tree toolbar btndel", view.lastLog("tree toolbar"));

        // Giving node 72 an empty child list and then refreshing it leaves its children null and
        // moves focus to 72.
        tree.findNode("72").setChildren(new java.util.ArrayList<>());
        view.getTreeListView().refreshTreeNode("72");
        assertEquals(null, tree.findNode("72").getChildren());
        assertEquals("72", tree.getTreeState().getFocusNodeId());
    }
}
