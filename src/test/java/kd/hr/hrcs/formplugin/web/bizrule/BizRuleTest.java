/*
 * Tests the business rule list and bill in the host harness with examples/bizrule.json. The list's
 * tree holds enabled clouds, apps and rule entities under a "全部" root. Clicking a node sets the
 * list filter, and delete or refresh rebuilds the tree. The bill tests cover lookup filters, the
 * operation combo filled from entity metadata, the field copied from a library, closing back to
 * the list, and formula syntax errors. Host.loadData adds admin ranges, metadata or rules on top
 * of the example data.
 */
package kd.hr.hrcs.formplugin.web.bizrule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import host.Forms;
import host.Host;
import kd.bos.bill.BillShowParameter;
import kd.bos.db.DB;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class BizRuleTest {

    @Before
    public void setUp() {
        Host.reset();
        Host.loadDataFile("examples/bizrule.json");
    }

    /**
     * Child ids in tree order, or an empty list when the node has no children list.
     */
    private static List<String> ids(TreeNode node) {
        return node.getChildren() == null ? List.of() : node.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    @Test
    public void treeHoldsEnabledCloudsAppsAndRuleEntities() {
        ListView list = (ListView) Host.open("hrcs_bizrule_list", null);
        TreeNode root = list.getTreeListView().getTreeModel().getRoot();
        assertEquals("全部", root.getText());
        // Cloud and app nodes carry cloud_ and app_ prefixes, while entity nodes use the bare
        // entity number.
        assertEquals(List.of("cloud_c1"), ids(root));
        assertEquals(List.of("app_a1", "app_a2"), ids(root.getTreeNode("cloud_c1")));
        assertEquals(List.of("hrcs_demobill"), ids(root.getTreeNode("app_a1")));
        assertEquals(3, list.getRows().size());
    }

    @Test
    public void adminRangeDropsAppsAndEmptyClouds() {
        // Limiting admin user 1 to app a2 drops a1; an empty range drops every app, and the cloud
        // left without apps disappears too.
        Host.loadData("{\"permissions\": {\"adminApps\": {\"1\": [\"a2\"]}}}");
        TreeNode root = ((ListView) Host.open("hrcs_bizrule_list", null)).getTreeListView().getTreeModel().getRoot();
        assertEquals(List.of("app_a2"), ids(root.getTreeNode("cloud_c1")));
        Host.loadData("{\"permissions\": {\"adminApps\": {\"1\": []}}}");
        root = ((ListView) Host.open("hrcs_bizrule_list", null)).getTreeListView().getTreeModel().getRoot();
        assertTrue(ids(root).isEmpty());
    }

    @Test
    public void nodeClickFiltersTheList() {
        ListView list = (ListView) Host.open("hrcs_bizrule_list", null);
        list.clickNode("hrcs_demobill");
        // Each level filters on its own path: the entity number, the app id, or the app's cloud
        // id. Clicking root lifts the filter and shows all three rows again.
        assertEquals("[entity.number = 'hrcs_demobill']", list.getLastFilters().toString());
        assertEquals(1, list.getRows().size());
        list.clickNode("app_a2");
        assertEquals("[entity.bizappid.id = 'a2']", list.getLastFilters().toString());
        list.clickNode("cloud_c1");
        assertEquals("[entity.bizappid.bizcloud.id = 'c1']", list.getLastFilters().toString());
        list.clickNode("root");
        assertEquals(3, list.getRows().size());
    }

    @Test
    public void newRuleUnderAnEntityNodeGetsTheEntity() {
        ListView list = (ListView) Host.open("hrcs_bizrule_list", null);
        // With no entity node selected, new passes no groupNumber; after one is clicked, the new
        // bill opens with that entity filled in.
        list.invokeOperation("new");
        assertNull(list.lastShown().getCustomParam("groupNumber"));
        list.clickNode("hrcs_demobill");
        list.invokeOperation("new");
        BillShowParameter p = (BillShowParameter) list.lastShown();
        assertEquals("hrcs_demobill", p.getCustomParam("groupNumber"));
        FormView bill = Forms.open(p, list);
        assertEquals("hrcs_demobill", bill.getModel().getDataEntity().getDynamicObject("entity").getString("number"));
    }

    @Test
    public void deleteRebuildsTheTreeFromTheRuleTable() {
        ListView list = (ListView) Host.open("hrcs_bizrule_list", null);
        // Deleting rule 2 removes its entity hom_onbrdbill from the tree, keeps hrcs_demobill and
        // moves the current node back to root; a new rule for that entity plus refresh brings the
        // node back.
        list.select(2L);
        assertTrue(list.invokeOperation("delete").isSuccess());
        TreeNode root = list.getTreeListView().getTreeModel().getRoot();
        assertNull(root.getTreeNode("hom_onbrdbill"));
        assertNotNull(list.getTreeListView().getTreeView().findNode("hrcs_demobill"));
        assertEquals("root", list.getTreeListView().getTreeModel().getCurrentNodeId());

        Host.loadData("{\"hrcs_bizrule\": [{\"id\": 4, \"number\": \"R4\", \"entity\": \"hom_onbrdbill\"}]}");
        list.invokeOperation("refresh");
        assertNotNull(list.getTreeListView().getTreeView().findNode("hom_onbrdbill"));
    }

    @Test
    public void lookupsAreLimited() {
        FormView bill = Host.open("hrcs_bizrule", null);
        // With no entity chosen, the library lookup filters on an empty entity number and the
        // entity lookup has no filter.
        ListShowParameter lib = Forms.f7(bill, "bizrulelibrary", -1);
        assertEquals("[entity.number = '']", lib.getListFilterParameter().all().toString());
        assertNull(Forms.f7(bill, "entity", -1).getListFilterParameter().getFilter());

        // Only the design row that has a master id ends up excluded from the entity lookup.
        DB.update(null, "insert into t_meta_entitydesign (fid, fnumber, fmasterid) values (?, ?, ?)", new Object[] {"x1", "hrcs_demobill_ext", "m1"});
        DB.update(null, "insert into t_meta_entitydesign (fid, fnumber) values (?, ?)", new Object[] {"x2", "hrcs_demobill"});
        assertEquals("number not in [hrcs_demobill_ext]", Forms.f7(bill, "entity", -1).getListFilterParameter().getFilter().toString());

        // Once an entity is set, the library lookup filters on it.
        bill.getModel().setValue("entity", "hrcs_demobill");
        assertEquals("[entity.number = 'hrcs_demobill']", Forms.f7(bill, "bizrulelibrary", -1).getListFilterParameter().all().toString());
    }

    @Test
    public void entityFillsOperationsAndLibraryCopiesItsField() {
        FormView bill = Host.edit("hrcs_bizrule", 1L, null);
        ComboEdit ops = bill.getControl("applyoperationshow");
        // Operations appear as "name(key)" and the combo is required. Loading the bill selects
        // "submit" without marking the field as changed.
        assertEquals(List.of("保存(save)", "提交(submit)"), ops.getComboItems().stream().map(i -> i.getCaption().getLocaleValue()).collect(Collectors.toList()));
        assertEquals(Boolean.TRUE, bill.flag("applyoperationshow", "mustinput"));
        assertEquals("submit", bill.getModel().getValue("applyoperationshow"));
        assertFalse(bill.getModel().getDataEntity().getDataEntityState().isBizChanged(
                bill.getModel().getDataEntityType().getProperties().get("applyoperationshow").getOrdinal()));

        // Library 11 copies its field, billno, and clearing the library clears it. Changing the
        // entity clears the library and empties the operation list.
        bill.getModel().setValue("bizrulelibrary", 11L);
        assertEquals("billno", bill.getModel().getValue("field"));
        bill.getModel().setValue("bizrulelibrary", null);
        assertNull(bill.getModel().getValue("field"));
        bill.getModel().setValue("bizrulelibrary", 11L);
        bill.getModel().setValue("entity", "hom_onbrdbill");
        assertNull(bill.getModel().getValue("bizrulelibrary"));
        assertTrue(((List<ComboItem>) ops.getComboItems()).isEmpty());
    }

    @Test
    public void operationNamedOnlyInAnotherLanguageIsListed() {
        // This metadata replaces the entity's operations, so only audit is listed, captioned with
        // its en_US name.
        Host.loadData("{\"metadata\": {\"hrcs_demobill\": {\"app\": \"hrcs\", \"operations\": {\"audit\": {\"type\": \"audit\", \"name\": {\"en_US\": \"Audit\"}}}}}}");
        FormView bill = Host.edit("hrcs_bizrule", 1L, null);
        ComboEdit ops = bill.getControl("applyoperationshow");
        assertEquals(List.of("Audit(audit)"), ops.getComboItems().stream().map(i -> i.getCaption().getLocaleValue()).collect(Collectors.toList()));
    }

    @Test
    public void closingRefreshesTheParentList() {
        ListView list = (ListView) Host.open("hrcs_bizrule_list", null);
        FormView bill = Forms.edit("hrcs_bizrule", 1L, null, list);
        // Closing the bill sends actions to the parent list, logged as coming from hrcs_bizrule.
        bill.close();
        assertEquals("actions from hrcs_bizrule", list.lastLog("actions"));
    }

    @Test
    public void formulaErrorsShowAsNotifications() {
        FormView formula = Host.open("hrcs_bizruleformula", null);
        // An unbalanced parenthesis is reported as an error notification, while a balanced
        // expression is returned as the dialog's data.
        formula.getModel().setValue("expression", "(a + b");
        Forms.click(formula, "btnok");
        assertEquals("error: 公式语法错误：(a + b", formula.lastLog("error"));
        formula.getModel().setValue("expression", "(a + b)");
        Forms.click(formula, "btnok");
        assertEquals("(a + b)", formula.getReturnData());
    }
}
