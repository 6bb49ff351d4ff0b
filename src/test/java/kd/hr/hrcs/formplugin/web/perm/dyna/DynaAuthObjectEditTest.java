/*
 * Checks which fields the dynamic authorization object form shows for each object source, using
 * record 11 of examples/dyna.json, a bill source pointing at hrcs_demobill. Changing authobjectsrc
 * switches the business object and microservice fields on or off. Changing the business object
 * rebuilds the user field choices.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import host.Forms;
import host.Host;
import kd.bos.mvc.form.FormView;

public class DynaAuthObjectEditTest {
    @Before
    public void setUp() {
        Host.reset();
        Host.loadDataFile("examples/dyna.json");
    }

    @Test
    public void billSourceShowsBillFieldsAndOffersUserFields() {
        FormView v = Host.edit("hrcs_dynaauthobject", 11, null);
        assertEquals(true, v.flag("entitytype", "visible"));
        assertEquals(false, v.flag("mserviceapp", "visible"));
        // User field choices come from the bill's user fields and print as name=key pairs.
        assertEquals("[创建人=creator, 申请人=applier]", String.valueOf(v.flag("userfield", "items")));
        // The entity type lookup offers only bill form models.
        assertEquals("[modeltype = 'BillFormModel']", Forms.f7(v, "entitytype", -1).getListFilterParameter().all().toString());
    }

    @Test
    public void sourceAndBusinessObjectChanges() {
        FormView v = Host.edit("hrcs_dynaauthobject", 11, null);
        v.getModel().setValue("authobjectsrc", "3");
        assertEquals(false, v.flag("userfield", "visible"));
        assertEquals(true, v.flag("mserviceclass", "visible"));
        v.getModel().setValue("authobjectsrc", "1");
        assertEquals(false, v.flag("entitytype", "visible"));
        assertEquals(false, v.flag("mserviceclass", "visible"));
        assertEquals("hrcs_demobill", v.getModel().getDataEntity().getDynamicObject("entitytype").getString("number"));
        // A base data object without user fields empties the choice list, and so does clearing the
        // entity.
        v.getModel().setValue("entitytype", "hrcs_demobase");
        assertEquals("[]", String.valueOf(v.flag("userfield", "items")));
        v.getModel().setValue("entitytype", "hrcs_demobill");
        v.getModel().setValue("entitytype", null);
        assertEquals("[]", String.valueOf(v.flag("userfield", "items")));
        // A cleared source shows the entity field again, still empty from the step before.
        v.getModel().setValue("authobjectsrc", null);
        assertEquals(true, v.flag("entitytype", "visible"));
        assertNull(v.getModel().getValue("entitytype"));
    }
}
