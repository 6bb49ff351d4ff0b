/*
 * Tests the role editing plug-in of hrcs_modifyrole, opened for role R1 with a role name over the
 * example permission data. The first test checks the tab the form opens on and the field
 * permissions cached for the role. It then clicks function tree nodes and checks how the field
 * permission entry is filled or emptied. The other tests hand picked properties to the plug-in as
 * a closed lookup, then run the quick-add listeners of the bddatarule field. They check which
 * entity each quick add receives, depending on the focused entry row, and the width it opens with.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.mvc.form.FormView;

public class RoleDataRuleFieldPermEditTest {

    private FormView view;

    @Before
    public void setUp() {
        host.Host.reset();
        host.Host.loadDataFile("examples/perm.json");
        Map<String, Object> params = new HashMap<>();
        params.put("roleId", "R1");
        params.put("roleName", "薪酬专员");
        view = host.Host.open("hrcs_modifyrole", params);
    }

    @Test
    public void opensOnTabAndShowsFieldPermissions() {
        assertEquals("tabpageap4", view.flag("tabap", "activetab"));
        // The cache is keyed by the same "app#entity" node id that the function tree uses, so a
        // node click can find its entry.
        assertEquals("{\"hrcs#hrcs_fpdemo\":31}", view.getPageCache().get("roleFieldPerm"));
        // This relies on the role plug-in being the first one registered on the form.
        RoleDataRuleFieldPermEdit plugin = (RoleDataRuleFieldPermEdit) view.getPlugins().get(0);
        // The click goes straight to the plug-in with no parent id, as for a top-level node.
        plugin.treeNodeClick(new TreeNodeEvent(view.getControl("functiontree"), null, "hrcs#hrcs_fpdemo"));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("fieldpermentry");
        assertEquals(2, rows.size());
        assertEquals("薪资", rows.get(0).getString("fieldname"));
        assertEquals(false, rows.get(1).getBoolean("isbanread"));
        // A node with no cached permissions must clear the entry, so that rows from the node
        // clicked before do not stay visible.
        plugin.treeNodeClick(new TreeNodeEvent(view.getControl("functiontree"), null, "hrcs#other"));
        assertTrue(view.getModel().getEntryEntity("fieldpermentry").isEmpty());
    }

    @Test
    public void addsPickedPropertiesOnceAndSizesTheQuickAdd() {
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        // Each key has three parts split by "||", property, caption and entity; the third part
        // becomes the row's bdentity (hrcs_fpdemo here).
        picked.add(new ListSelectedRow("salary||薪资||hrcs_fpdemo"));
        picked.add(new ListSelectedRow("salary||薪资||hrcs_fpdemo"));
        // The action id "CallBackId_bdPropKey" decides which closed handler of the plug-in takes
        // the rows.
        view.deliverClosed(new CloseCallBack((String) null, "CallBackId_bdPropKey"), picked);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity_bddatarule1");
        // The second, identical key adds no row, so picking a property twice leaves one row.
        assertEquals(1, rows.size());
        assertEquals("hrcs_fpdemo", rows.get(0).getString("bdentity"));

        BasedataEdit edit = view.getControl("bddatarule");
        FormShowParameter quickAdd = new FormShowParameter();
        // Every before-quick-add listener runs on the same parameter, as when the user starts a
        // quick add from the field.
        edit.getBeforeQuickAddNewListeners().forEach(l -> l.beforeQuickAddNew(new BeforeQuickAddNewEvent(edit, quickAdd)));
        assertEquals("hrcs_fpdemo", quickAdd.getCustomParam("fsp_custom_param_entitynum"));
        assertEquals("900px", quickAdd.getOpenStyle().getInlineStyleCss().getWidth());
    }

    @Test
    public void functionTreeShowsTheLoadedEntities() {
        TreeView tree = view.getControl("functiontree");
        assertEquals("hrcs#hrcs_fpdemo", tree.getNodes().get(0).getId());
        assertEquals("薪资档案", tree.getNodes().get(0).getText());
    }

    @Test
    public void quickAddPassesTheEntityOfTheFocusedRow() {
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow("salary||薪资||hrcs_jxdemo"));
        picked.add(new ListSelectedRow("grade||职级||hrcs_kqdemo"));
        // An empty third part gives a row with no entity, so its quick add passes null (the last
        // item of entities).
        picked.add(new ListSelectedRow("remark||备注||"));
        view.deliverClosed(new CloseCallBack((String) null, "CallBackId_bdPropKey"), picked);
        BasedataEdit edit = view.getControl("bddatarule");
        String[] entities = {"hrcs_jxdemo", "hrcs_kqdemo", null};
        for (int row = 0; row < entities.length; row++) {
            // The listener reads the focused row of entryentity_bddatarule1, so the row is set
            // before each quick add.
            view.getModel().setEntryCurrentRowIndex("entryentity_bddatarule1", row);
            // A new parameter for each row keeps a value set for an earlier row from carrying
            // over.
            FormShowParameter quickAdd = new FormShowParameter();
            edit.getBeforeQuickAddNewListeners().forEach(l -> l.beforeQuickAddNew(new BeforeQuickAddNewEvent(edit, quickAdd)));
            assertEquals(entities[row], quickAdd.getCustomParam("fsp_custom_param_entitynum"));
        }
    }
}
