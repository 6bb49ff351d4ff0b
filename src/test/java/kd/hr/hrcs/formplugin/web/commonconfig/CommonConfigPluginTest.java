/*
 * Opens the common-config form and reads replaceconfig: with nothing stored it shows "0", but once
 * a parameter value is stored for org 1 the field is left null.
 */
package kd.hr.hrcs.formplugin.web.commonconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import host.Host;
import host.Params;
import kd.bos.mvc.form.FormView;

public class CommonConfigPluginTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void replaceConfigDefaultsOnlyWhenTheOrgHasNoValue() {
        FormView view = Host.open("hrcs_commonconfig", null);
        assertEquals("0", view.getModel().getValue("replaceconfig"));

        // The form is opened again after storing the value so the new view reads the parameter
        // while it opens.
        Params.set("15NPDX/GJFOO", 1L, "replaceconfig", "1");
        view = Host.open("hrcs_commonconfig", null);
        assertNull(view.getModel().getValue("replaceconfig"));
    }
}
