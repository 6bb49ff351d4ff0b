/*
 * Covers the batch validity dialog for a role's permission files. It opens with role header labels
 * and one row per found file, lets a batch window set dates on all rows, and on save passes the
 * assignment parameters through operation variables. It opens for viewing only when the role is
 * forbidden or already open for another user.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;

public class BatchSetValidityEditPluginTest {

    @Before
    public void setUp() {
        host.Host.reset();
        host.Host.loadDataFile("examples/perm.json");
    }

    /**
     * Passes files 501 and 502 unless an extra pair overrides permFileIds; extra keys are cast to
     * String, so a non-string key throws ClassCastException.
     */
    private static FormView open(String roleId, Object... more) {
        Map<String, Object> params = new HashMap<>();
        params.put("roleId", roleId);
        params.put("permFileIds", Arrays.asList(501L, 502L));
        for (int i = 0; i < more.length; i += 2) {
            params.put((String) more[i], more[i + 1]);
        }
        return host.Host.open("hrcs_batchsetvalidity", params);
    }

    @Test
    public void opensWithHeaderRowsAndSavesParams() {
        FormView view = open("R1");
        // R1 opens for editing with its number, group and property shown in labels.
        assertEquals(OperationStatus.EDIT, view.getFormShowParameter().getStatus());
        assertEquals("ROLE01", view.flag("lblnumber", "text"));
        assertEquals("薪酬组", view.flag("lblgroup", "text"));
        assertEquals("标准角色", view.flag("lblproperty", "text"));
        // The page cache keeps data permission entries under a key per id, here dataPerm_9001.
        assertTrue(view.getPageCache().get("dataPerm_9001").contains("9001"));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals("钱二", rows.get(1).getString("username"));
        Date start = rows.get(0).getDate("validstart");
        // Each row's default end is its start plus 36 months, computed with
        // PermRoleUtil.dateIncreaseByMonth.
        assertEquals(kd.hr.hrcs.bussiness.util.PermRoleUtil.dateIncreaseByMonth(start, 36), rows.get(0).getDate("validend"));

        // Clicking the role number opens the role modification form with the role name as caption.
        host.Forms.click(view, "lblnumber");
        assertEquals("hrcs_modifyrole", view.lastShown().getFormId());
        assertEquals("薪酬专员", view.lastShown().getCaption());

        // The batch window's close callback is replayed with start and end as epoch millisecond
        // strings; the end reaches every row, checked here on the second.
        host.Forms.itemClick(view, "advcontoolbarap", "batchsetvalid");
        Map<String, String> window = new HashMap<>();
        window.put("validstart", "1735689600000");
        window.put("validend", "1767139200000");
        view.deliverClosed(view.lastShown().getCloseCallBack(), window);
        assertEquals(new Date(1767139200000L), rows.get(1).getDate("validend"));

        OperateOption option = OperateOption.create();
        // Saving sets tag_of_view and writes the row assignments as JSON under
        // roleUserAssignParams, including permission file 502.
        view.invokeOperation("save", option);
        assertEquals("true", option.getVariableValue("tag_of_view"));
        assertTrue(option.getVariableValue("roleUserAssignParams").contains("\"permFileId\":502"));
    }

    @Test
    public void aMissingPermissionFileGetsNoRow() {
        // File 999 is not in the fixture, so only 502 gets a row.
        FormView view = open("R1", "permFileIds", Arrays.asList(999L, 502L));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals(502L, rows.get(0).getLong("permfileid"));
    }

    @Test
    public void viewModeWhenForbiddenOrLockedAndNoParamsWithoutDates() {
        // A forbidden role opens in view mode, and its group label shows a dash.
        FormView forbidden = open("R2", "isforbidden", "true");
        assertEquals(OperationStatus.VIEW, forbidden.getFormShowParameter().getStatus());
        assertEquals("-", forbidden.flag("lblgroup", "text"));

        // The first open, by the default user, comes before a second open as user 2, which is then
        // marked view-only in the page cache and shown a tip naming an administrator.
        open("R1");
        kd.bos.context.RequestContext.get().setCurrUserId(2L);
        FormView locked = open("R1");
        assertEquals("1", locked.getPageCache().get("viewStatus"));
        assertTrue(locked.lastLog("tip: ").contains("管理员"));

        // With the first row's end date cleared, saving sets no variables.
        locked.getModel().setValue("validend", null, 0);
        OperateOption option = OperateOption.create();
        locked.invokeOperation("save", option);
        assertTrue(option.getVariables().isEmpty());
    }
}
