/*
 * Opens the working-plan parameter form on a fresh host and toggles its workplace and orgteam
 * checkboxes. Each toggle raises a confirm. Declining puts back the old value without a second
 * prompt, and accepting keeps the new value.
 */
package kd.hr.hrcs.formplugin.web.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import host.Host;
import kd.bos.mvc.form.FormView;

public class WorkingPlanParamsPluginTest {

    private FormView view;

    @Before
    public void setUp() {
        Host.reset();
        view = Host.open("hrcs_workingplanparams", null);
    }

    @Test
    public void cancelRestoresTheOldValueWithoutAskingAgain() {
        view.getModel().setValue("workplace", true);
        assertTrue(view.lastLog("confirm").startsWith("confirm workplace: 此操作将恢复“工作地”已有数据"));
        // Declining must put workplace back to false, the value it had before the toggle.
        view.answerConfirm("workplace", false);
        assertEquals(Boolean.FALSE, view.getModel().getValue("workplace"));
        // Pending confirms plus logged confirm entries must total one, so putting back the old
        // value raised no second prompt.
        assertEquals(1, view.getConfirms().size() + count("confirm"));

        view.getModel().setValue("orgteam", true);
        view.answerConfirm("orgteam", true);
        assertEquals(Boolean.TRUE, view.getModel().getValue("orgteam"));
        // Turning orgteam off after accepting it raises a different confirm, the
        // delete-configuration warning, rather than the restore one.
        view.getModel().setValue("orgteam", false);
        assertTrue(view.lastLog("confirm").startsWith("confirm orgteam: 删除公共日历“组织团队”配置项"));
    }

    /**
     * Counts the view's log lines that begin with the given prefix.
     */
    private int count(String prefix) {
        return (int) view.getLog().stream().filter(l -> l.startsWith(prefix)).count();
    }
}
