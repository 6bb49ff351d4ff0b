/*
 * Drives the coordination business-object edit form. Entity groups are added through the
 * hbp_entityobject list and fields through a per-entity field list. Each child list is reached
 * with CoordTestData.child and answered with returndata, which writes the choice into the parent's
 * group or field entry. The tests also cover the guards on deleting preset fields, preset groups
 * and referenced groups, and the field lists narrowed by one business object or by tab. Fixture
 * object 801 is reopened by most tests.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class CoordBizFieldEditTest {
    @Before
    public void setUp() {
        CoordTestData.load();
    }

    /**
     * Selects one row of an entry grid and makes it the focused row; deletefield and deletegroup
     * act on the focused row.
     */
    private static void focus(FormView v, String entry, int row) {
        v.<EntryGrid>getControl(entry).selectRows(new int[] {row}, row);
    }

    @Test
    public void addEntityGroupAndFields() {
        // Object 801 opens with its advanced panel advconap1 captioned by the existing group.
        FormView v = host.Host.edit("hrcs_coordbizobject11", 801L, null);
        assertEquals("入职人员", String.valueOf(v.flag("advconap1", "text")));
        // newbase shows the entity-object list, which holds two entities in the fixture.
        v.invokeOperation("newbase");
        ListShowParameter p = (ListShowParameter) v.lastShown();
        assertEquals("hbp_entityobject", p.getBillFormId());
        ListView entities = (ListView) CoordTestData.child(v);
        assertEquals(2, entities.getRows().size());
        entities.select("hom_onbrdbill");
        entities.invokeOperation("returndata");
        // The chosen entity becomes group row 0, with its name, group type and alias filled in.
        DynamicObjectView group = new DynamicObjectView(v, 0);
        assertEquals("入职单|1|R12", group.text());
        v.invokeOperation("newprop");
        ListView fields = (ListView) CoordTestData.child(v);
        // The field list for the new group starts with four fields.
        assertEquals(4, fields.getRows().size());
        // Adding an ftlike filter on x#bill to the list's own filter parameter and refreshing cuts
        // the list to one row.
        fields.getListShowParameter().getListFilterParameter().getQFilters().add(new kd.bos.orm.query.QFilter("1", "ftlike", "x#bill"));
        fields.refresh();
        assertEquals(1, fields.getRows().size());
        // Field rows are keyed by the hash code of the field number, given as a string.
        fields.select(String.valueOf("billno".hashCode()));
        fields.invokeOperation("returndata");
        assertEquals("billno", v.getModel().getValue("fieldnumber", 0));
        // The chosen field fills row 0 of the field entry, and its must-input cell for that row is
        // locked.
        assertEquals(Boolean.FALSE, v.flag("ismustinput", "enable[0]"));
    }

    @Test
    public void fieldsKeptPerGroup() {
        FormView v = host.Host.edit("hrcs_coordbizobject11", 801L, null);
        // Each pass adds one entity group and picks remark from that group's field list, so both
        // new groups get a remark field.
        for (String entity : new String[] {"hom_onbrdbill", "hom_checkin"}) {
            v.invokeOperation("newbase");
            ListView entities = (ListView) CoordTestData.child(v);
            entities.select(entity);
            entities.invokeOperation("returndata");
            v.invokeOperation("newprop");
            ListView fields = (ListView) CoordTestData.child(v);
            assertTrue(fields.getRows().stream().anyMatch(r -> "remark".equals(r.getString("number"))));
            fields.select(String.valueOf("remark".hashCode()));
            fields.invokeOperation("returndata");
        }
        // After group row 1 is deleted and the object saved, the reopened object prints its
        // groups' field numbers as [remark] [name, dept] [], so each remaining group keeps its own
        // fields.
        focus(v, "fieldgroupentry", 1);
        v.invokeOperation("deletegroup");
        v.answerConfirm("deletebasedata", true);
        v.invokeOperation("save");
        FormView again = host.Host.edit("hrcs_coordbizobject11", 801L, null);
        assertEquals("[remark] [name, dept] []", again.getModel().getEntryEntity("fieldgroupentry").stream()
                .map(g -> g.getDynamicObjectCollection("fieldentry").stream().map(f -> f.getString("fieldnumber")).collect(Collectors.toList()).toString())
                .collect(Collectors.joining(" ")));
    }

    /** The group row of a form as "name|type|alias". */
    private static final class DynamicObjectView {
        /**
         * Form whose model is read and the group row index, both fixed at construction.
         */
        private final FormView v;
        private final int row;

        DynamicObjectView(FormView v, int row) {
            this.v = v;
            this.row = row;
        }

        /**
         * Joins groupname, grouptype and alias of the row with "|"; a null value prints as "null"
         * through string concatenation.
         */
        String text() {
            return v.getModel().getValue("groupname", row) + "|" + v.getModel().getValue("grouptype", row) + "|" + v.getModel().getValue("alias", row);
        }
    }

    @Test
    public void deleteGuardsRowClickAndTargetsLookup() {
        FormView v = host.Host.edit("hrcs_coordbizobject11", 801L, null);
        // Field row 0 is a system preset field, so deletefield fails with an error naming it.
        focus(v, "fieldentry", 0);
        assertTrue(!v.invokeOperation("deletefield").isSuccess());
        assertEquals("error: name为系统预置字段，不支持删除。", v.lastLog("error: "));
        focus(v, "fieldgroupentry", 0);
        // Group row 0 is a preset object and cannot be deleted either.
        assertTrue(!v.invokeOperation("deletegroup").isSuccess());
        assertEquals("error: 系统预置业务对象，不支持删除。", v.lastLog("error: "));
        focus(v, "fieldgroupentry", 1);
        // Group row 1 passes the preset check, but after the confirm the delete is refused because
        // a rule scheme still references it.
        v.invokeOperation("deletegroup");
        v.answerConfirm("deletebasedata", true);
        assertEquals("error: 删除失败：业务对象“其他信息”已被协作规则方案引用。", v.lastLog("error: "));
        // Changing the first brm_paramref row's param to X.y drops that reference, so the repeated
        // delete succeeds and one group is left.
        host.Host.row("brm_paramref", host.Store.select("brm_paramref", null, null).get(0).getPkValue()).set("param", "X.y");
        v.invokeOperation("deletegroup");
        v.answerConfirm("deletebasedata", true);
        assertEquals(1, v.getModel().getEntryRowCount("fieldgroupentry"));
        // The advanced panel caption is unchanged by the delete.
        assertEquals("入职人员", String.valueOf(v.flag("advconap1", "text")));
        // A row click on the remaining group is passed straight to the grid's row-click listeners,
        // and it hides the field toolbar.
        kd.bos.form.control.events.RowClickEvent click = new kd.bos.form.control.events.RowClickEvent(v.getControl("fieldgroupentry"), 0);
        v.<EntryGrid>getControl("fieldgroupentry").getRowClickListeners().forEach(l -> l.entryRowClick(click));
        assertEquals(Boolean.FALSE, v.flag("fieldtoolbarap", "visible"));
        // The targets lookup on field row 1 runs first, as an argument, and its logged filter uses
        // the object's scene and bizapp plus fixed return type and target type group.
        assertEquals("f7 targets on brm_target filters [scene = 301, bizapp = 'a2', returntype = 'dynamicobject', targettypegroup = 'function']",
                logOf(v, host.Forms.f7(v, "targets", 1)));
    }

    @Test
    public void deleteOnlyGroupOfNewObject() {
        // A new object on scene 302 with one freshly added group can delete that group, leaving no
        // group rows.
        host.Host.loadData("{\"brm_scene\": [{\"id\": 302, \"number\": \"S_NEW\", \"name\": \"新场景\"}]}");
        FormView v = host.Host.open("hrcs_coordbizobject11", null);
        v.getModel().setValue("scene", 302L);
        v.getModel().setValue("bizapp", "a2");
        v.invokeOperation("newbase");
        ListView entities = (ListView) CoordTestData.child(v);
        entities.select("hom_onbrdbill");
        entities.invokeOperation("returndata");
        v.invokeOperation("deletegroup");
        v.answerConfirm("deletebasedata", true);
        assertEquals(0, v.getModel().getEntryRowCount("fieldgroupentry"));
    }

    private static String logOf(FormView v, Object ignored) {
        return v.lastLog("f7 ");
    }

    @Test
    public void fieldListsNarrowedToOneBusinessObject() {
        // Opened with coordbizobject hrpi_emp, the grouped field list shows only F2.
        ListView grouped = (ListView) host.Host.open("hrcs_coordbizfield_grouplist", CoordTestData.params("coordbizobject", "hrpi_emp"));
        assertEquals(1, grouped.getRows().size());
        assertEquals("F2", grouped.getRows().get(0).getString("number"));
        // The tab list starts on the first object, showing F1 and that object's field node in the
        // tree.
        ListView tabs = (ListView) host.Host.open("hrcs_coordbizfield_tablist", null);
        assertEquals("F1", tabs.getRows().get(0).getString("number"));
        assertEquals("入职字段", tabs.getTreeListView().getTreeView().getNodes().get(0).getChildren().get(0).getText());
        Tab tab = tabs.getControl("tabap");
        // Selecting tab obj_202 reloads both the rows and the tree for that object, leaving only
        // F2.
        tab.getTabSelectListeners().forEach(l -> l.tabSelected(new TabSelectEvent(tab, "obj_202")));
        assertEquals(1, tabs.getRows().size());
        assertEquals("F2", tabs.getRows().get(0).getString("number"));
        assertEquals("员工字段", tabs.getTreeListView().getTreeView().getNodes().get(0).getChildren().get(0).getText());
    }
}
