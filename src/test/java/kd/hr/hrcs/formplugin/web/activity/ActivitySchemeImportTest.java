/*
 * Runs the console import command for ActivitySchemeImport on the example file. It then checks the
 * command's output, that both radio fields are hidden on the form left current, and that scheme
 * 101 exists afterwards.
 */
package kd.hr.hrcs.formplugin.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Console;
import host.Host;
import kd.bos.mvc.form.FormView;

public class ActivitySchemeImportTest {
    @Test
    public void importFormHidesTheTwoRadioFields() {
        Host.reset();
        Console console = new Console();
        String out = console.run("import kd.hr.hrcs.formplugin.web.activity.ActivitySchemeImport examples/activity.json");
        assertTrue(out, out.contains("imported examples/activity.json"));
        FormView importForm = console.current();
        assertEquals(Boolean.FALSE, importForm.flag("radiofield1", "visible"));
        assertEquals(Boolean.FALSE, importForm.flag("radiofield2", "visible"));
        assertTrue(Host.row("hrcs_activityscheme", 101L) != null);
    }
}
