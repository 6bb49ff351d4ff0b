/*
 * Tests the lazy organisation tree picker, which keeps the selected organisations as rows in an
 * entry grid beside the tree. Checking a tree node adds or removes rows, together with all
 * descendants when cbincludesub is ticked. Searching the grid hides rows, but a full copy is kept
 * in the page cache as originalEntryValue, so checks and unchecks made while filtered must reach
 * that copy and reappear when the search is cleared. Each test opens the picker with node 101
 * preselected with sub-inclusion, for structure project 1010, the last part of htmlControlKey.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;

public class PermOTLazyTreePluginTest {

    /**
     * Opened fresh in each setUp; the plugin is the form's first plugin and is called directly by
     * the helpers.
     */
    private FormView view;
    private PermOTLazyTreePlugin plugin;

    @Before
    public void setUp() {
        host.Host.reset();
        host.Host.loadDataFile("examples/perm.json");
        Map<String, Object> params = new HashMap<>();
        // checkValue maps an org id to its row options, giving the initial row 101 with includesub
        // true; the dimension and structure names make up the preview caption.
        params.put("htmlControlKey", "customhtmlteamblock#a#b#c#1010");
        params.put("checkValue", JSON.parseObject("{\"101\":{\"includesub\":true}}"));
        params.put("dimensionName", "组织");
        params.put("structName", "行政组织");
        view = host.Host.open("hrcs_permotlazytreef7", params);
        plugin = (PermOTLazyTreePlugin) view.getPlugins().get(0);
    }

    private String ids() {
        // Entry row ids in grid order joined by commas; an empty grid gives an empty string.
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("id")).collect(Collectors.joining(","));
    }

    private void check(String id, boolean on) {
        // Calls the plugin's check handler directly with a null parent id.
        plugin.treeNodeCheck(new TreeNodeCheckEvent(view.getControl("treeview"), null, id, on));
    }

    private void search(String key, String text) {
        // The control key picks the target: entrysearchap filters the entry grid, searchap
        // searches the tree.
        plugin.search(new SearchEnterEvent(view.getControl(key), text));
    }

    @Test
    public void pickerJobs() {
        TreeView tree = view.getControl("treeview");
        assertEquals("100", tree.getNodes().get(0).getId());
        assertEquals("行政组织下级", view.flag("entryentity", "includesub.header"));
        assertEquals("101", ids());
        assertEquals(true, view.getModel().getValue("includesub", 0));

        // Expanding 101 shows 112 disabled and checks nothing in the tree, even though 101 is a
        // selected row.
        plugin.queryTreeNodeChildren(new TreeNodeEvent(tree, "100", "101"));
        assertTrue(tree.findNode("112").isDisabled());
        assertTrue(tree.getTreeState().getCheckedNodeIds().isEmpty());

        view.getModel().setValue("cbincludesub", true);
        // With include-sub on, checking 101 adds it and its descendants 111 and 112; unchecking
        // removes all three.
        check("101", true);
        assertEquals("101,111,112", ids());
        check("101", false);
        assertEquals("", ids());
        check("111", true);
        check("112", true);

        // Filtering the grid shows only 111; then 101 is checked with include-sub off while
        // filtered, and clearing the search restores the full copy with 101 appended after 111 and
        // 112.
        search("entrysearchap", "招聘");
        assertEquals("111", ids());
        view.getModel().setValue("cbincludesub", false);
        check("101", true);
        search("entrysearchap", "");
        assertEquals("111,112,101", ids());

        // A tree search expands down to 112 under 100 and 101 and marks it checked because it is a
        // selected row.
        search("searchap", "薪酬");
        assertEquals("112", tree.getNodes().get(0).getChildren().get(0).getChildren().get(0).getId());
        assertTrue(tree.getTreeState().getCheckedNodeIds().contains("112"));

        // Preview of the current row sends isAll 0; previewall sends the structure project as
        // type.
        view.getModel().setEntryCurrentRowIndex("entryentity", 0);
        view.invokeOperation("preview");
        assertEquals("hrcs_ottreepreview", view.lastShown().getFormId());
        assertEquals("0", view.lastShown().getCustomParam("isAll"));
        assertEquals("组织_行政组织预览", view.lastShown().getCaption());
        host.Forms.click(view, "previewall");
        assertEquals("1010", view.lastShown().getCustomParam("type"));

        ((kd.bos.form.control.EntryGrid) view.getControl("entryentity")).selectRows(new int[] {0}, 0);
        // Deleting the selected first row removes 111 only; OK then closes the picker and returns
        // the two remaining rows under collection.
        view.invokeOperation("delete");
        assertEquals("112,101", ids());
        host.Forms.click(view, "btnok");
        assertTrue(view.isClosed());
        assertEquals(2, ((java.util.Collection<?>) ((Map<?, ?>) view.getReturnData()).get("collection")).size());
    }

    @Test
    public void includeSubRowsReachTheKeptCopyWhenTheNodeIsAlreadySelected() {
        // Here 101 is already a row when it is checked again with include-sub; the later grid
        // search still shows all three rows, so the descendants reached the kept copy.
        search("entrysearchap", "");
        view.getModel().setValue("cbincludesub", true);
        check("101", true);
        search("entrysearchap", "A01");
        assertEquals("101,111,112", ids());
    }

    @Test
    public void checkAndUncheckAfterAGridSearchKeepTheCopy() {
        view.getModel().setValue("cbincludesub", true);
        check("101", true);
        search("entrysearchap", "招聘");
        // While only 111 is visible, checking 100 and unchecking 111 both apply to the copy: after
        // clearing the search 111 is gone and 100 follows 101 and 112.
        check("100", true);
        check("111", false);
        search("entrysearchap", "");
        assertEquals("101,112,100", ids());
    }

    @Test
    public void uncheckWithIncludeSubAfterAGridSearchDropsTheDescendantsFromTheCopy() {
        view.getModel().setValue("cbincludesub", true);
        check("101", true);
        search("entrysearchap", "招聘");
        // Unchecking 101 with include-sub while filtered also removes 101, 111 and 112 from the
        // copy, leaving the grid empty.
        check("101", false);
        search("entrysearchap", "");
        assertEquals("", ids());
    }

    @Test
    public void tooManyDescendantsAreRefusedAndClearAllEmpties() {
        // Adds 5001 enabled current-version structure rows whose long numbers place them under
        // 100!102, one more than the 5000 named in the error.
        for (int i = 0; i < 5001; i++) {
            host.Store.put("haos_adminorgstruct", host.Meta.fromJson(host.Meta.type("haos_adminorgstruct"), JSON.parseObject(
                    "{\"adminorg\":" + (200000 + i) + ",\"structproject\":1010,\"structlongnumber\":\"100!102!" + i + "\",\"enable\":\"1\",\"iscurrentversion\":\"1\"}")));
        }
        host.Store.find("haos_adminorgstruct", 3L).set("enable", "1");
        view.getModel().setValue("cbincludesub", true);
        // Checking 102 with include-sub is refused with an error and leaves the grid at its single
        // initial row.
        check("102", true);
        assertTrue(view.lastLog("error: ").contains("5000"));
        assertEquals("101", ids());

        // Clear all empties the grid and removes the originalEntryValue copy from the page cache.
        host.Forms.click(view, "clearall");
        assertEquals("", ids());
        assertNull(view.getPageCache().get("originalEntryValue"));
    }
}
