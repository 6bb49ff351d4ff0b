/*
 * Drives the coordination rule scheme list through the host. Each test starts from a reset store
 * loaded with the example file plus one extra scheme row, then opens the list filtered to the
 * onboarding business object. Tests select rows, invoke list operations, and read back the stored
 * status letters, confirm prompts, tips and any form the list showed.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import host.Forms;
import host.Host;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class CoordRuleSchListPluginTest {

    /**
     * Recreated before every test, so selections and log entries never carry over from one test to
     * the next.
     */
    private ListView list;

    @Before
    public void setUp() {
        Host.reset();
        Host.loadDataFile("examples/coordrulesch.json");
        // The extra row 9 has business object 0 rather than the filter value; the expected count
        // of three shown rows is checked against this setup.
        Host.loadData("{\"hrcs_coordrulesch\": [{\"id\": 9, \"number\": \"RS009\", \"coordbizobject\": 0}]}");
        list = (ListView) Host.open("hrcs_coordrulesch_list", Map.of("coordbizobject", "hom_onbrdbill"));
    }

    /**
     * Reads the status from the stored row rather than the list, so it reflects what the
     * operations actually saved.
     */
    private String status(long id) {
        return Host.row("hrcs_coordrulesch", id).getString("status");
    }

    @Test
    public void listShowsOneBusinessObject() {
        assertEquals(3, list.getShownRows().size());
    }

    @Test
    public void submitWarnsAboutRequiredFieldsWithoutRules() {
        list.select(1L, 2L);
        list.invokeOperation("submitrule");
        // The confirm text ends with the number RS002. Nothing is saved until the prompt is
        // answered, so row 1 still reads A.
        assertTrue(list.lastLog("confirm submit").endsWith("编码：RS002"));
        assertEquals("A", status(1));
        // Accepting the confirm submits both selected rows, moving each from A to B.
        list.answerConfirm("submit", true);
        assertEquals("B", status(1));
        assertEquals("B", status(2));
        list.select(1L);
        list.invokeOperation("submitrule");
        assertTrue(list.getConfirms().isEmpty());
        // Submitting row 1 alone raises no confirm. The success entry sits second from last
        // because one more log entry follows the operation result.
        assertEquals("op submit: success", list.getLog().get(list.getLog().size() - 2));
    }

    @Test
    public void auditWarnsWhenSchemesShareACreatingOrg() {
        list.select(1L, 3L);
        list.invokeOperation("auditconfirm");
        // Rows 1 and 3 are audited without a prompt, so row 1 reaches C at once.
        assertEquals("C", status(1));
        list.select(1L, 2L);
        // Rows 1 and 2 trip the check. The operation reports failure and row 2 stays at A until
        // the audit confirm is accepted.
        assertFalse(list.invokeOperation("auditconfirm").isSuccess());
        assertEquals("A", status(2));
        list.answerConfirm("audit", true);
        assertEquals("C", status(2));
    }

    @Test
    public void copyOpensANewEditFormForOneRowOnly() {
        list.select(1L, 2L);
        list.invokeOperation("copy");
        // With two rows selected, copy only logs a tip and shows no form.
        assertEquals("tip: 不支持批量复制，请重新选择数据。", list.lastLog("tip: "));
        assertNull(list.lastShown());
        list.select(1L);
        list.invokeOperation("copy");
        FormShowParameter p = list.lastShown();
        assertEquals("hrcs_coordrulesch", p.getFormId());
        // The source id travels as the copyId custom param. After saving under a new number, the
        // copy keeps the source's ctrlstrategy, has one field-rule row stored against the new id,
        // and shows the first rule number R001.
        assertEquals(1L, (long) (Long) p.getCustomParam("copyId"));
        FormView copy = Forms.open(p, list);
        assertEquals("5", copy.getModel().getValue("ctrlstrategy"));
        copy.getModel().setValue("number", "RS004");
        copy.invokeOperation("save");
        Object id = copy.getModel().getValue("id");
        assertEquals(Boolean.TRUE, copy.flag("flexpanelap3", "visible"));
        assertEquals(1, host.Store.select("hrcs_coordschfieldrule",
            new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("rulesch", "=", id)}, null).size());
        assertEquals("R001", copy.getModel().getValue("rulenumber", 0));
    }
}
