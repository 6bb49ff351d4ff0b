/*
 * Covers the dynamic condition form's layout rules and save behaviour with examples/dyna.json.
 * Apply scope decides whether the apply type and its base data or team class fields show. Parser
 * type switches between a parser class and microservice fields. Each change clears values that no
 * longer apply. Saving prefixes the number, while editing or copying a stored record restores its
 * layout.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import host.Forms;
import host.Host;
import kd.bos.mvc.form.FormView;

public class DynaCondEditTest {
    @Before
    public void setUp() {
        Host.reset();
        Host.loadDataFile("examples/dyna.json");
    }

    @Test
    public void newConditionLayoutAndSaveWithPrefix() {
        FormView v = Host.open("hrcs_dynacond", null);
        assertEquals(false, v.flag("applytype", "visible"));
        assertEquals(false, v.flag("mserviceclass", "visible"));
        assertEquals(true, v.flag("parserclass", "mustinput"));
        // Scope 2 shows the apply type and defaults it to basedata, which makes the base data type
        // required.
        v.getModel().setValue("applyscope", "2");
        assertEquals("basedata", v.getModel().getValue("applytype"));
        assertEquals(true, v.flag("applybdtype", "mustinput"));
        // The team type swaps the base data field for the team class field.
        v.getModel().setValue("applytype", "orgteam");
        assertEquals(true, v.flag("applyteamcls", "visible"));
        assertEquals(false, v.flag("applybdtype", "visible"));
        // Parser type 2 requires the microservice app. Going back to 1 clears the app and shows
        // the parser class again.
        v.getModel().setValue("parsertype", "2");
        v.getModel().setValue("parserclass", "x.Y");
        assertEquals(true, v.flag("mserviceapp", "mustinput"));
        v.getModel().setValue("parsertype", "1");
        assertNull(v.getModel().getValue("mserviceapp"));
        assertEquals(true, v.flag("parserclass", "visible"));
        // Back at scope 1, the apply type is cleared and its dependent fields are hidden.
        v.getModel().setValue("applyscope", "1");
        assertNull(v.getModel().getValue("applytype"));
        assertEquals(false, v.flag("applyteamcls", "visible"));
        v.getModel().setValue("number", "C9");
        // The number C9 is stored as DYNA_COND_C9.
        v.invokeOperation("save");
        assertEquals("DYNA_COND_C9", Host.row("hrcs_dynacond", v.getModel().getDataEntity().getPkValue()).getString("number"));
        assertEquals("[modeltype = 'BaseFormModel']", Forms.f7(v, "applybdtype", -1).getListFilterParameter().all().toString());
    }

    @Test
    public void existingConditionsRestoreTheirLayoutUnchanged() {
        FormView v = Host.edit("hrcs_dynacond", 21, null);
        assertEquals(true, v.flag("applyteamcls", "mustinput"));
        assertEquals(false, v.flag("applybdtype", "visible"));
        assertEquals(false, v.flag("mserviceapp", "visible"));
        // Restoring the layout on open must leave the model unchanged.
        assertFalse(v.getModel().getDataChanged());
        v = Host.edit("hrcs_dynacond", 22, null);
        assertEquals(false, v.flag("applytype", "visible"));
        assertEquals(true, v.flag("mserviceclass", "mustinput"));
        assertEquals(false, v.flag("parserclass", "visible"));
        // A number that already has the prefix is stored as is, not prefixed a second time.
        v.getModel().setValue("number", "DYNA_COND_C2");
        v.invokeOperation("save");
        assertEquals("DYNA_COND_C2", Host.row("hrcs_dynacond", 22).getString("number"));
    }

    @Test
    public void copyOpensANewConditionWithTheKeptValues() {
        FormView v = Host.edit("hrcs_dynacond", 21, null);
        // Copy shows a new form instead of changing this one, and Forms.open brings that form up.
        v.invokeOperation("copy");
        FormView copy = Forms.open(v.lastShown(), v);
        assertEquals(kd.bos.bill.OperationStatus.ADDNEW, copy.getFormShowParameter().getStatus());
        // The copy drops the number but keeps the team apply type and class 1010, and it applies
        // the required flag again.
        assertNull(copy.getModel().getValue("number"));
        assertEquals("orgteam", copy.getModel().getValue("applytype"));
        assertEquals(1010L, copy.getModel().getDataEntity().getLong("applyteamcls.id"));
        assertEquals(true, copy.flag("applyteamcls", "mustinput"));
    }
}
