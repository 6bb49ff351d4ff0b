/*
 * Tests the HR admin group detail form against examples/admingroup.json, where groups 3000000001
 * to 3000000004 sit at levels one to four, each the parent of the next. open passes group, parent
 * and level. tab, expand and check fire the same listener calls that a tab switch, a tree expand
 * and a tree tick would. The form records open groups in the hrcs app cache under
 * hrcs_admingroupdetail, so a second user opens in view mode until the holder closes. A child
 * still open when its parent saves cannot save.
 */
package kd.hr.hrcs.formplugin.web.perm.hradmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import host.Forms;
import host.Host;
import host.Store;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.cache.HRAppCache;

public class AdminGroupPermEditTest {
    /**
     * Group ids are strings to match the string open parameters, and Long.valueOf converts them
     * where stored ids are compared.
     */
    private static final String G2 = "3000000002";
    private static final String G3 = "3000000003";
    private static final String G4 = "3000000004";

    @Before
    public void setUp() {
        Host.reset();
        Host.loadDataFile("examples/admingroup.json");
    }

    private static FormView open(String group, String parent, String level) {
        // Map.of rejects nulls, so every argument must be given; the top group uses parent 0.
        return Host.open("hrcs_admingroupdetail", Map.of("adminGroupId", group, "adminGroupParentId", parent, "level", level));
    }

    private static void tab(FormView v, String key) {
        Tab tab = v.getControl("tabap");
        TabSelectEvent e = new TabSelectEvent(tab, key);
        // Calls each tab listener directly, as a real tab switch would, so the form's tab handler
        // runs.
        tab.getTabSelectListeners().forEach(l -> l.tabSelected(e));
    }

    private static void expand(FormView v, String tree, String node) {
        TreeView t = v.getControl(tree);
        // Fires a child query for the node, which fills the tree below it.
        t.getTreeNodeQueryListeners().forEach(l -> l.queryTreeNodeChildren(new TreeNodeEvent(t, null, node)));
    }

    private static void check(FormView v, String tree, String node) {
        TreeView t = v.getControl(tree);
        t.checkNode(t.findNode(node));
        // checkNode updates the tree state before the listeners see the tick.
        t.getTreeNodeCheckListeners().forEach(l -> l.treeNodeCheck(new TreeNodeCheckEvent(t, null, node, true)));
    }

    private static List<Object> rows(String entity, String field, String group) {
        // Returns the key of the record that field references, for each row of the group, in store
        // order and with duplicates kept.
        return Store.select(entity, new QFilter[] {new QFilter("admingroup.id", "=", Long.valueOf(group))}, null).stream()
                .map(r -> r.getDynamicObject(field).getPkValue()).collect(Collectors.toList());
    }

    @Test
    public void opensWithLockHeaderRangesAndLayout() {
        // An unable-info parameter makes the form cancel opening and log the given reason.
        FormView refused = Host.open("hrcs_admingroupdetail", Map.of("adminGroupId", G4, "formShowParm_show_unableInfo", "停用"));
        assertEquals("open cancelled: 停用", refused.lastLog("open cancelled"));
        FormView v = open(G4, G3, "4");
        assertEquals(OperationStatus.EDIT, v.getFormShowParameter().getStatus());
        DynamicObject data = v.getModel().getDataEntity(true);
        assertEquals(Long.valueOf(G3), data.getDynamicObject("parentgroupid").getPkValue());
        // level 4: only structures the group or its parent has ranges in; names of deleted orgs are left out
        assertEquals(1, data.getDynamicObjectCollection("orgentry").size());
        assertEquals("502", data.getDynamicObjectCollection("orgentry").get(0).getString("orgrange"));
        assertEquals("研发部", data.getDynamicObjectCollection("orgentry").get(0).getString("orgname"));
        // deeper levels get only the parent's categories, flagged by the group's apps (the parent's hrcs)
        assertEquals(1, data.getDynamicObjectCollection("buentry").size());
        assertEquals("1", data.getDynamicObjectCollection("buentry").get(0).getString("buclass"));
        assertEquals("preset", v.flag("orgentry", "columnResizeMode"));
        // Opening G4 writes it to the shared cache with sonOpen true. This entry is what puts the
        // second user in view mode.
        assertTrue(HRAppCache.get("hrcs").get("hrcs_admingroupdetail", String.class).contains("\"" + G4 + "\":{\"sonOpen\":true}"));
        // a second user gets the view status and the holder's name
        RequestContext.get().setCurrUserId(2L);
        FormView other = open(G4, G3, "4");
        assertEquals(OperationStatus.VIEW, other.getFormShowParameter().getStatus());
        assertEquals("tip: 管理员正在编辑该记录，以查看方式打开。", other.lastLog("tip: "));
    }

    @Test
    public void upperLevelsShowTheTipFormAndOutsidersView() {
        // A level-two group opens in view, shows the tip form, hides the panel and loads no org
        // rows.
        FormView v = open(G2, "3000000001", "2");
        assertEquals(OperationStatus.VIEW, v.getFormShowParameter().getStatus());
        assertEquals("hrcs_admingrouptip", v.lastShown().getFormId());
        assertEquals(false, v.flag("flexpanelap32", "visible"));
        assertTrue(v.getModel().getEntryEntity("orgentry").isEmpty());
    }

    @Test
    public void opensATopGroupWithoutParent() {
        open("3000000001", "0", "1");
        // Opening the top group writes its id into G4's openParent list.
        assertTrue(HRAppCache.get("hrcs").get("hrcs_admingroupdetail", String.class).contains("\"" + G4 + "\":{\"openParent\":[3000000001]}"));
    }

    @Test
    public void businessUnitTabTreesAddRemoveAndLookup() {
        FormView v = open(G4, G3, "4");
        tab(v, "tabpage_bizunitrange");
        TreeView left = v.getControl("orgtreehr");
        // The first child of the business unit tree root is unit 110.
        assertEquals("110", left.getNodes().get(0).getChildren().get(0).getId());
        expand(v, "orgtreehr", "110");
        check(v, "orgtreehr", "110");
        // Ticking 110 after it is expanded also ticks its child 111.
        assertTrue(left.getTreeState().getCheckedNodeIds().contains("111"));
        Forms.click(v, "btn_addorghr");
        // Added and removed ids collect in the page cache until save, and the selected tree's data
        // is kept under a key built from the group id.
        assertEquals("[\"110\"]", v.getPageCache().get("biz_add_idsHR"));
        expand(v, "selectedorgtreehr", "110");
        check(v, "selectedorgtreehr", "111");
        Forms.click(v, "btn_deleteorghr");
        assertEquals("[\"110\"]", v.getPageCache().get(G4 + "_BizDatasHR"));
        // Removing child 111 leaves 110 in the selected data and records 111 for deletion.
        assertEquals("[\"111\"]", v.getPageCache().get("biz_del_idsHR"));
        // A second remove without a fresh tick only shows a tip.
        Forms.click(v, "btn_deleteorghr");
        assertEquals("tip: 请选择要移除的业务单元。", v.lastLog("tip: "));
        ListShowParameter f7 = Forms.f7(v, "bucarange", 0);
        // Row 0's lookup is limited to unit 110 and to orgs whose function list contains 15.
        assertEquals("[id in [110], orgfunc like '%15%']", f7.getListFilterParameter().getQFilters().toString());
    }

    @Test
    public void orgLookupResultAndChangeTracking() {
        FormView v = open(G4, G3, "4");
        v.getModel().setEntryCurrentRowIndex("orgentry", 0);
        Forms.click(v, "orgname");
        ListShowParameter p = (ListShowParameter) v.lastShown();
        assertEquals("haos_adminorgteam", p.getBillFormId());
        // The org lookup offers only orgs 501 and 502.
        assertEquals("[id in [501, 502]]", p.getListFilterParameter().getQFilters().toString());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(501L));
        rows.add(new ListSelectedRow(503L));
        // Delivers a lookup result of 501 and 503. Names are joined by semicolons, and each id is
        // followed by one.
        v.deliverClosed(new CloseCallBack((String) null, "adminOrgF7CallBack"), rows);
        assertEquals("总部;销售部", v.getModel().getValue("orgname", 0));
        assertEquals("501;503;", v.getModel().getValue("orgrange", 0));
        assertEquals("true", v.getPageCache().get("org_change"));
        // Clearing the name also clears the range ids and flags the HR data as changed.
        v.getModel().setValue("orgname", "", 0);
        assertEquals("", v.getModel().getValue("orgrange", 0));
        assertEquals("true", v.getPageCache().get("dataChangedHR"));
    }

    @Test
    public void saveChecksConfirmAndSaveOperation() {
        FormView v = open(G3, G2, "3");
        // An empty org range on row 0 fails validation, and the tip names the row.
        v.getModel().setValue("orgrange", "", 0);
        Forms.itemClick(v, "tbmain", "btn_save");
        assertEquals("false", v.getPageCache().get("saveValidateFlag"));
        assertTrue(v.lastLog("tip: ").contains("前1个组织架构范围"));
        v.getModel().setValue("orgrange", "503", 0);
        v.getModel().setValue("name", "华东HR组2");
        Forms.itemClick(v, "tbmain", "btn_save");
        assertTrue(v.lastLog("confirm ").startsWith("confirm confirmSaveHR"));
        // Save waits for the confirm answer; only then are the range and name written and the page
        // cache reset to edit status.
        v.answerConfirm("confirmSaveHR", true);
        assertEquals("success: 保存成功。", v.lastLog("success: "));
        assertEquals("true", v.getPageCache().get("saveValidateFlag"));
        assertEquals(List.of(503L), rows("hrcs_admingrouprange", "adminorg", G3));
        assertEquals("华东HR组2", Store.find("perm_admingroup", Long.valueOf(G3)).getString("name"));
        assertEquals("EDIT", v.getPageCache().get("PAGE_STATUS"));
        assertEquals(null, v.getPageCache().get("dataChangedHR"));
        assertNotNull(v.getPageCache().get("orgTreeRightRootHR"));
    }

    @Test
    public void parentSaveLocksOpenChild() {
        FormView child = open(G4, G3, "4");
        FormView parent = open(G3, G2, "3");
        // After this save, two range rows of G3 point at unit 110.
        parent.getModel().setValue("bucarange", List.of(110L), 1);
        Forms.itemClick(parent, "tbmain", "btn_save");
        parent.answerConfirm("confirmSaveHR", true);
        assertEquals(List.of(110L, 110L), rows("hrcs_admingroupbuca", "org", G3));
        // The child opened before the parent's save now refuses to save.
        Forms.itemClick(child, "tbmain", "btn_save");
        assertEquals("tip: 保存失败，上级管理员权限变动，请退出后重新打开。", child.lastLog("tip: "));
    }

    @Test
    public void closeAsksAfterABusinessUnitChange() {
        FormView v = open(G4, G3, "4");
        tab(v, "tabpage_bizunitrange");
        expand(v, "orgtreehr", "110");
        check(v, "orgtreehr", "110");
        Forms.click(v, "btn_addorghr");
        // Adding a unit counts as a change, so close asks first and the view stays open.
        v.close();
        assertFalse(v.isClosed());
        assertTrue(v.lastLog("confirm ").startsWith("confirm beforeCloseConfirm: 检测到您有更改内容"));
    }

    @Test
    public void closeAsksOnChangesAndReleasesLock() {
        FormView v = open(G4, G3, "4");
        v.getModel().setValue("name", "x");
        v.close();
        assertFalse(v.isClosed());
        // Accepting the close prompt releases the lock: the cache loses sonOpen, and another user
        // then opens in edit mode.
        v.answerConfirm("beforeCloseConfirm", true);
        assertTrue(v.isClosed());
        assertFalse(HRAppCache.get("hrcs").get("hrcs_admingroupdetail", String.class).contains("\"sonOpen\":true"));
        RequestContext.get().setCurrUserId(2L);
        assertEquals(OperationStatus.EDIT, open(G4, G3, "4").getFormShowParameter().getStatus());
    }
}
