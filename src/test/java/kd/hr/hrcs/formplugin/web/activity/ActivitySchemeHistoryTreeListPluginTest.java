/*
 * Tests the activity scheme history list. Opened with a sequence, it lists only that sequence's
 * superseded version; with no sequence, or 0, it lists every superseded version. Viewing a row
 * opens the scheme bill by id in a new main tab, passing a readonly parameter. The opened tab is
 * in VIEW status and shows version V1.
 */
package kd.hr.hrcs.formplugin.web.activity;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import host.Forms;
import host.Host;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class ActivitySchemeHistoryTreeListPluginTest {
    @Before
    public void setUp() {
        Host.reset();
        Host.loadDataFile("examples/activity.json");
    }

    @Test
    public void listsSupersededVersionsAndOpensOneReadOnly() {
        // Sequence 1 matches only row 101 in the example data.
        ListView list = (ListView) Host.open("hrcs_activityschemehis", Collections.singletonMap("sequence", 1L));
        assertEquals(1, list.getRows().size());
        assertEquals(101L, list.getRows().get(0).getPkValue());
        list.select(101L);
        list.invokeOperation("view");
        BillShowParameter shown = (BillShowParameter) list.lastShown();
        assertEquals(101L, shown.getPkId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals(Boolean.TRUE, shown.getCustomParam("readonly"));

        // without a sequence (or with 0) every superseded version is listed
        assertEquals(2, ((ListView) Host.open("hrcs_activityschemehis", null)).getRows().size());
        assertEquals(2, ((ListView) Host.open("hrcs_activityschemehis", Collections.singletonMap("sequence", 0L))).getRows().size());
    }

    @Test
    public void viewedVersionOpensReadOnlyInItsTab() {
        ListView list = (ListView) Host.open("hrcs_activityschemehis", Collections.singletonMap("sequence", 1L));
        list.select(101L);
        list.invokeOperation("view");
        // Opening the shown parameter as a child of the list checks the real form, not just the
        // parameter.
        FormView tab = Forms.open(list.lastShown(), list);
        assertEquals(OperationStatus.VIEW, tab.getFormShowParameter().getStatus());
        assertEquals("V1", tab.getModel().getValue("version"));
    }
}
