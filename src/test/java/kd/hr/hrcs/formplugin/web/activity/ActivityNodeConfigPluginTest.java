/*
 * Tests the activity node configuration dialog, hrcs_activitynodeconf, in the host harness. Each
 * test resets the host and loads the example activity data, then opens the form either directly or
 * below a chain of workflow designer forms. The tests drive the form by setting model values and
 * clicking buttons. They then check model values, control flags, the page cache, the returned data
 * and rows of t_hrcs_activitynodeconf read back with plain SQL.
 */
package kd.hr.hrcs.formplugin.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Forms;
import host.Host;
import host.Params;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class ActivityNodeConfigPluginTest {
    private static final String FORM = "hrcs_activitynodeconf";
    /**
     * A stored setting whose theme is itself a JSON string of localized text; the restore test
     * inserts it as row 77.
     */
    private static final String SAVED = "{\"taskvalue\":\"3\",\"taskbill\":\"hrcs_leavetask\",\"theme\":\"{\\\"zh_CN\\\":\\\"离职交接\\\"}\","
        + "\"pcpage\":\"f4\",\"tasklevel\":\"2\",\"circulatewhenmatch\":true}";

    @Before
    public void setUp() {
        // Reset plus reload gives every test the same starting data.
        Host.reset();
        Host.loadDataFile("examples/activity.json");
    }

    /** Opens the dialog as the workflow designer does: designer -> node property -> extension attributes -> dialog. */
    private static FormView openFromDesigner(Map<String, Object> params) {
        // The designer's graph declares the hr_scheme variable with default "S001$$V2" on node_1,
        // and the dialog opens as a child of wf_extattr, three levels below it.
        Map<String, Object> designer = Collections.singletonMap("graph", JSON.parseObject(
            "{\"node_1\":{\"variableGroup\":{\"variables\":[{\"name\":\"hr_scheme\",\"defaultvalue\":\"S001$$V2\"}]}}}"));
        FormView parent = Forms.open("wf_extattr", null, Forms.open("wf_nodeproperty", null, Forms.open("wf_designer", designer, null)));
        return Forms.open(FORM, params, parent);
    }

    /**
     * Takes alternating keys and values; values starting with "{" or "[" are parsed as JSON,
     * others stay strings. An odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> params(String... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1].startsWith("{") || kv[i + 1].startsWith("[") ? JSON.parse(kv[i + 1]) : kv[i + 1]);
        }
        return m;
    }

    /**
     * Wraps a saved value as extAttrValue.taskconfig.saveValue under hractivityconfigValue, next
     * to the node id, as the dialog receives it when reopened.
     */
    private static Map<String, Object> restoring(String saveValue, String itemId) {
        JSONObject cb = new JSONObject().fluentPut("extAttrValue",
            new JSONObject().fluentPut("taskconfig", new JSONObject().fluentPut("saveValue", saveValue)));
        return params("hractivityconfigValue", cb.toJSONString(), "itemId", itemId);
    }

    /**
     * Returns the node number and setting of row fid, or null when no row has that id.
     */
    private static List<String> row(long fid) {
        return DB.query(null, "select fnodenumber, fsetting from t_hrcs_activitynodeconf where fid = ?", new Object[] {fid},
            rs -> rs.next() ? java.util.Arrays.asList(rs.getString(1), rs.getString(2)) : null);
    }

    private static int rowCount() {
        return DB.query(null, "select count(*) from t_hrcs_activitynodeconf", rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @Test
    public void newSettingIsPrefilledAndOkInsertsIt() {
        // Opens for node_2 with no saved value, passing one non-built-in activity id and one
        // built-in.
        FormView view = openFromDesigner(params("customParams", "[{\"builtIn\":false,\"id\":3},{\"builtIn\":true,\"id\":10}]", "itemId", "node_2"));
        assertEquals("hrcs_onbrdtask", ((kd.bos.dataentity.entity.DynamicObject) view.getModel().getValue("taskbill")).getPkValue());
        assertEquals("hrcs_onbrdtask", ((kd.bos.dataentity.entity.DynamicObject) view.getModel().getValue("sscbill")).getPkValue());
        // the theme of the scheme's actinfo for activity 10, in the current language; the cache keeps all languages
        assertEquals("请完成入职资料", view.getModel().getValue("theme"));
        assertTrue(view.getPageCache().get("schemeCache").contains("Complete onboarding data"));
        assertEquals("f1", view.getModel().getValue("pcpage"));
        // Options are listed as caption=value pairs: the PC list offers only f1, the mobile list
        // both pages.
        assertEquals("[入职任务单=f1]", String.valueOf(view.flag("pcpage", "items")));
        assertEquals("[入职任务单=f1, 入职任务(移动)=f2]", String.valueOf(view.flag("mobilepage", "items")));
        // A null flag means the ssc radio was never hidden.
        assertNull(view.flag("radiofield2", "visible"));

        // OK closes the dialog, returns the label and a saveValue holding isHRSSC false and the
        // new row id as nodeConfId, and inserts the row for node_2.
        Forms.click(view, "btnok");
        assertTrue(view.isClosed());
        @SuppressWarnings("unchecked")
        Map<String, String> back = (Map<String, String>) view.getReturnData();
        assertEquals("生成任务待办", back.get("showValue"));
        JSONObject saveValue = JSON.parseObject(back.get("saveValue"));
        assertEquals("false", saveValue.getString("isHRSSC"));
        List<String> saved = row(saveValue.getLongValue("nodeConfId"));
        assertEquals("node_2", saved.get(0));
        JSONObject setting = JSON.parseObject(saved.get(1));
        assertEquals("hrcs_onbrdtask", setting.getString("taskbill"));
        // The stored theme keeps every language, not only the one displayed.
        assertTrue(setting.getString("theme").contains("en_US"));
    }

    @Test
    public void sscOptionIsHiddenInXkUnlessTheParameterShowsIt() {
        // With the xk environment parameter on, the radio is hidden; setting isshowssc makes it
        // visible again.
        Params.set("hbp", 0L, "xkenvironment", true);
        assertEquals(Boolean.FALSE, Host.open(FORM, null).flag("radiofield2", "visible"));
        Params.set("15NPDX/GJFOO", 1L, "isshowssc", true);
        assertNull(Host.open(FORM, null).flag("radiofield2", "visible"));
    }

    @Test
    public void savedSettingIsRestoredAndUpdatedOnlyForItsOwnNode() {
        // Row 77 belongs to node_3; the first open passes its id inside JSON, the second passes it
        // bare.
        DB.update(null, "insert into t_hrcs_activitynodeconf (fid, fnodenumber, fsetting) values (77, 'node_3', ?)", new Object[] {SAVED});
        FormView view = Host.open(FORM, restoring("{\"nodeConfId\":\"77\"}", "node_3"));
        assertEquals("3", view.getModel().getValue("taskvalue"));
        assertEquals("离职交接", view.getModel().getValue("theme"));
        assertEquals("f4", view.getModel().getValue("pcpage"));
        assertEquals("2", view.getModel().getValue("tasklevel"));
        // Changing tasklevel and pressing OK updates row 77 in place, so the count stays 1;
        // taskvalue "3" from SAVED yields isHRSSC true.
        view.getModel().setValue("tasklevel", "3");
        Forms.click(view, "btnok");
        assertEquals(1, rowCount());
        assertTrue(row(77).get(1).contains("\"tasklevel\":\"3\""));
        assertTrue(((Map<?, ?>) view.getReturnData()).get("saveValue").toString().contains("\"isHRSSC\":\"true\""));

        // restored by its plain id, but for another node: OK inserts a new row and row 77 stays
        view = Host.open(FORM, restoring("77", "node_9"));
        // The setting is still read from row 77 although the node differs.
        assertEquals("3", view.getModel().getValue("tasklevel"));
        Forms.click(view, "btnok");
        // For a different node, OK inserts a second row instead of updating row 77.
        assertEquals(2, rowCount());
        assertEquals("node_3", row(77).get(0));
    }

    @Test
    public void taskBillAndThemeChangesAndThemePicker() {
        FormView view = Host.open(FORM, null);
        // With no task bill chosen, clicking theme opens no picker.
        Forms.click(view, "theme");
        assertNull(view.lastShown());

        // Choosing a task bill sets pcpage to that bill's page, f4, and leaves mobilepage empty.
        view.getModel().setValue("taskbill", "hrcs_leavetask");
        assertEquals("f4", view.getModel().getValue("pcpage"));
        assertNull(view.getModel().getValue("mobilepage"));
        Forms.click(view, "theme");
        FormShowParameter shown = view.lastShown();
        assertEquals("hrcs_actschemetheme", shown.getFormId());
        assertEquals("hrcs_leavetask", shown.getCustomParam("entityNumber"));
        // Simulates the theme picker closing with a localized subject: the field shows the zh_CN
        // text while the cache keeps the whole JSON.
        view.deliverClosed(shown.getCloseCallBack(), Collections.singletonMap("customSubject", "{\"zh_CN\":\"交接\",\"en_US\":\"Handover\"}"));
        assertEquals("交接", view.getModel().getValue("theme"));
        assertEquals("{\"zh_CN\":\"交接\",\"en_US\":\"Handover\"}", view.getPageCache().get("schemeCache"));

        // Typing a theme leaves the cached languages in place; clearing it empties the cache.
        view.getModel().setValue("theme", "typed");
        assertTrue(view.getPageCache().get("schemeCache").contains("Handover"));
        view.getModel().setValue("theme", "");
        assertEquals("", view.getPageCache().get("schemeCache"));

        // Clearing the task bill clears pcpage and empties its option list.
        view.getModel().setValue("taskbill", null);
        assertNull(view.getModel().getValue("pcpage"));
        assertEquals(Collections.emptyList(), view.flag("pcpage", "items"));
    }

    @Test
    public void cancelAsksOnlyAfterAChange() {
        FormView view = Host.open(FORM, null);
        // An unchanged form closes at once without asking.
        Forms.click(view, "btncancel");
        assertTrue(view.isClosed());

        view = Host.open(FORM, null);
        view.getModel().setValue("channel", "sms");
        Forms.click(view, "btncancel");
        // After a change, cancel asks for confirmation: answering false keeps the form open, and
        // true closes it and sets the isChanged cache to "0".
        assertEquals("confirm isChangedCallBack: 信息发生变化，确认是否取消？", view.lastLog("confirm"));
        view.answerConfirm("isChangedCallBack", false);
        assertFalse(view.isClosed());
        Forms.click(view, "btncancel");
        view.answerConfirm("isChangedCallBack", true);
        assertTrue(view.isClosed());
        assertEquals("0", view.getPageCache().get("isChanged"));
    }

    @Test
    public void sharedTicketChosenAsANumberClosesWithItsLabel() {
        FormView view = Host.open(FORM, null);
        // A Long taskvalue, not only the text "3", maps to the shared-ticket label and isHRSSC
        // true.
        view.getModel().setValue("taskvalue", 3L);
        Forms.click(view, "btnok");
        assertTrue(view.isClosed());
        Map<?, ?> back = (Map<?, ?>) view.getReturnData();
        assertEquals("生成共享工单", back.get("showValue"));
        assertTrue(back.get("saveValue").toString().contains("\"isHRSSC\":\"true\""));
    }
}
