/*
 * Opens the entity field tree picker with a JSON node tree, a current field value and name, and a
 * row index, then drives it through tree clicks and its OK and cancel buttons. Group nodes and the
 * root are not returned. The returned JSON carries the node id and a name, and which name depends
 * on the row index.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import host.Forms;
import host.Host;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;

public class EntityFieldTreePluginTest {
    /**
     * Builds root 0 with one field leaf and one group node, grp, which has no children.
     */
    private static FormView open(int rowIndex) {
        Map<String, Object> params = new HashMap<>();
        params.put("treenodes", "{\"id\":\"0\",\"text\":\"人员\",\"children\":[{\"id\":\"hrpi_person.name\",\"parentid\":\"0\","
                + "\"text\":\"姓名\"},{\"id\":\"grp\",\"parentid\":\"0\",\"text\":\"任职\"}]}");
        params.put("selectfieldvalue", "hrpi_person.number");
        params.put("selectfieldname", "工号");
        params.put("rowindex", rowIndex);
        return Host.open("hrcs_entityfieldtree", params);
    }

    /**
     * Marks the node as clicked on the control, then sends a single or double click event to every
     * registered listener.
     */
    private static void click(FormView v, String id, boolean twice) {
        TreeView tree = v.getControl("tv_fields");
        tree.treeNodeClick("0", id);
        TreeNodeEvent e = new TreeNodeEvent(tree, "0", id);
        tree.getTreeNodeClickListeners().forEach(l -> {
            if (twice) {
                l.treeNodeDoubleClick(e);
            } else {
                l.treeNodeClick(e);
            }
        });
    }

    @Test
    public void pickAndConfirmAField() {
        Host.reset();
        FormView v = open(1);
        TreeView tree = v.getControl("tv_fields");
        assertEquals(2, tree.findNode("0").getChildren().size());
        assertEquals("hrpi_person.number", v.getModel().getValue("selectfieldvalue"));
        click(v, "grp", false);
        Forms.click(v, "btnok");
        // OK on a group node logs a tip and keeps the form open.
        assertEquals("tip: 请选择字段", v.lastLog("tip: "));
        assertFalse(v.isClosed());
        click(v, "hrpi_person.name", false);
        Forms.click(v, "btnok");
        // OK on a leaf returns its id and text, then closes the form.
        assertEquals("return {\"currNodeId\":\"hrpi_person.name\",\"currNodeName\":\"姓名\"}", v.lastLog("return "));
        assertTrue(v.isClosed());
    }

    @Test
    public void doubleClickReturnsAtOnceAndCancelCloses() {
        Host.reset();
        FormView v = open(0);
        // Row index 0 hides selectfieldname.
        assertEquals(Boolean.FALSE, v.flag("selectfieldname", "visible"));
        click(v, "0", true);
        assertFalse(v.isClosed());
        click(v, "grp", true);
        assertFalse(v.isClosed());
        click(v, "hrpi_person.name", true);
        // With row index 0, a double click on a leaf returns the passed name rather than the node
        // text; double clicks on the root or the group do nothing.
        assertEquals("return {\"currNodeId\":\"hrpi_person.name\",\"currNodeName\":\"工号\"}", v.lastLog("return "));
        FormView w = Host.open("hrcs_entityfieldtree", java.util.Collections.singletonMap("rowindex", 1));
        // Without treenodes, the picker builds its own root node with a default text.
        assertEquals("单据字段列表", ((TreeView) w.getControl("tv_fields")).findNode("0").getText());
        Forms.click(w, "btncancel");
        assertTrue(w.isClosed());
    }
}
