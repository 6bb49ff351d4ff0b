/*
 * Opens the organisation tree preview form with different node selections and checks which root it
 * shows and how nodes expand. Each open passes the identify mode, an isAll flag, the selected
 * nodes as a JSON array and the fixed structure project 1010. expand calls the plugin's lazy-load
 * handler directly, as a tree expansion would.
 */
package kd.hr.hrcs.formplugin.web.perm.ot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;

public class OTTreePreviewPluginTest {

    @Before
    public void setUp() {
        host.Host.reset();
        host.Host.loadDataFile("examples/perm.json");
    }

    /**
     * Extra arguments are taken as alternating key and value pairs added to the parameters, as the
     * common case does with entityNumber; an odd count fails on more[i + 1].
     */
    private static FormView open(String identify, String isAll, String nodes, String... more) {
        Map<String, Object> params = new HashMap<>();
        params.put("identify", identify);
        params.put("isAll", isAll);
        params.put("nodes", nodes);
        params.put("fromStructProject", "1010");
        for (int i = 0; i < more.length; i += 2) {
            params.put(more[i], more[i + 1]);
        }
        return host.Host.open("hrcs_ottreepreview", params);
    }

    /**
     * Goes through the first registered plugin's queryTreeNodeChildren with a null parent id, so
     * it relies on OTTreePreviewPlugin being the form's first plugin.
     */
    private static void expand(FormView view, String id) {
        ((OTTreePreviewPlugin) view.getPlugins().get(0)).queryTreeNodeChildren(new TreeNodeEvent(view.getControl("treeview"), null, id));
    }

    @Test
    public void singleNodeExpandsWithPermissionFlags() {
        // A single node with otSub 1 and isAll 0 becomes the root itself, and its children load
        // only on expansion.
        FormView view = open("orgTeam", "0", "[{\"nodeId\":\"101\",\"nodeName\":\"人力资源部\",\"otSub\":\"1\",\"currentstructproject\":\"1010\"}]");
        assertEquals("当前展示数据为即时查询数据，当前分配的行政组织详情如下：", view.flag("lbltips", "text"));
        TreeView tree = view.getControl("treeview");
        assertEquals("101", tree.getNodes().get(0).getId());
        expand(view, "101");
        // Expanded children carry their own disabled flags, 112 disabled and 111 not, and each
        // node's type holds the structure project.
        TreeNode child = tree.findNode("112");
        assertTrue(child.isDisabled());
        assertEquals("1010", child.getType());
        assertEquals(false, tree.findNode("111").isDisabled());
    }

    @Test
    public void allRowsRootIsTheCommonAncestor() {
        // With isAll 1 and two sibling nodes, the root shown is their common parent 101, and
        // expanding it lists both.
        FormView org = open("orgTeam", "1", "[{\"nodeId\":\"111\",\"otSub\":\"0\",\"currentstructproject\":\"1010\"},"
                + "{\"nodeId\":\"112\",\"otSub\":\"0\",\"currentstructproject\":\"1010\"}]");
        TreeView tree = org.getControl("treeview");
        assertEquals("101 人力资源部", tree.getNodes().get(0).toString());
        expand(org, "101");
        assertEquals(2, tree.findNode("101").getChildren().size());

        // The same rule holds for business orgs, where 9 is the common ancestor of itself and 91,
        // and for the common mode, which also needs the entityNumber of the tree's entity.
        FormView biz = open("bizOrg", "1", "[{\"nodeId\":\"91\",\"otSub\":\"0\"},{\"nodeId\":\"9\",\"otSub\":\"0\"}]");
        assertEquals("9 集团", ((TreeView) biz.getControl("treeview")).getNodes().get(0).toString());

        FormView common = open("common", "1", "[{\"nodeId\":\"72\",\"otSub\":\"1\"},{\"nodeId\":\"73\",\"otSub\":\"0\"}]",
                "entityNumber", "hrcs_rolegrp");
        assertEquals("71 全部角色组", ((TreeView) common.getControl("treeview")).getNodes().get(0).toString());
    }
}
