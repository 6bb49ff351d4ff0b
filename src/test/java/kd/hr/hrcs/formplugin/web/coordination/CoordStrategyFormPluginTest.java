/*
 * Exercises the coordination strategy edit form and its list against the coordination example
 * data, which is reloaded before each test. Tests open strategies 701 to 703 and drive the rule
 * design dialog, the decision table and the policy switch. They then check the stored status
 * letters and the strategy id that audit-and-sync writes onto app config rows 501 and 502. Dialogs
 * opened by a form are picked up with CoordTestData.child, which opens the form last shown as a
 * child of the caller.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.ext.hr.ruleengine.controls.DecisionTable;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.ext.hr.ruleengine.controls.RuleResult;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.model.coordination.HRRuleConfigBean;

public class CoordStrategyFormPluginTest {
    /**
     * A rule result JSON whose single coordstrategy parameter is auto. Tests reuse it, and replace
     * auto with manual to get a non-automatic result.
     */
    private static final String AUTO = "{\"results\":[{\"param\":\"coordstrategy\",\"label\":\"协作处理策略\",\"type\":\"string\",\"value\":\"auto\"}]}";

    @Before
    public void setUp() {
        CoordTestData.load();
    }

    @Test
    public void ruleDesignDialogEditsAndAddsRules() {
        FormView v = host.Host.edit("hrcs_coordstrategy", 701L, null);
        // On opening, the form caches filterMap, which maps each rule number to its filter
        // expression; here the only key is R10.
        assertEquals("{\"R10\":\"createorg = 1 or (ctrlstrategy = '5')\"}", v.getPageCache().get("filterMap"));
        kd.bos.form.control.EntryGrid grid = v.getControl("setvalueruleentry");
        HyperLinkClickEvent link = new HyperLinkClickEvent(grid, "rulenumber", 0);
        // The event is handed to every registered hyperlink listener, which is how the dialog for
        // the rule in row 0 opens.
        grid.getHyperClickListeners().forEach(l -> l.hyperLinkClick(link));
        FormView dialog = CoordTestData.child(v);
        assertEquals("RULE001", dialog.getModel().getValue("number"));
        assertEquals("301", dialog.flag("ruleconditionap", "scene"));
        assertEquals("R10.hom_onbrdbill", dialog.flag("ruleconditionap", "paramKeys"));
        // Setting ruledate on the dialog passes the date into the result control and then clears
        // the model field, so the value is held only by the control.
        dialog.getModel().setValue("ruledate", "2024-05-01");
        assertEquals("2024-05-01", dialog.flag("ruleresultap", "date"));
        assertNull(dialog.getModel().getValue("ruledate"));
        dialog.<RuleResult>getControl("ruleresultap").setValueAndUpdateControl(AUTO);
        host.Forms.itemClick(dialog, "tbmain", "confirm");
        assertTrue(dialog.isClosed());
        // Confirming closes the dialog and writes the result JSON back into filterresult of row 0
        // in the parent entry.
        assertEquals(AUTO, v.getModel().getValue("filterresult", 0));
        host.Forms.itemClick(v, "ruletoolbar", "baraddrule");
        dialog = CoordTestData.child(v);
        // A newly added rule gets the next number, RULE003, as its default name.
        assertEquals("RULE003", dialog.getModel().getValue("name"));
        host.Forms.itemClick(dialog, "tbmain", "confirm");
        // Confirming without a result is refused with a tip naming the missing result's label, and
        // the dialog stays open so the condition and result can be set.
        assertEquals("tip: 结果“协作处理策略”未填写。", dialog.lastLog("tip: "));
        dialog.<RuleCondition>getControl("ruleconditionap").setValueAndUpdateControl("{\"conditions\":[{\"param\":\"a\",\"operator\":\"=\",\"value\":\"1\"}]}");
        dialog.<RuleResult>getControl("ruleresultap").setValueAndUpdateControl(AUTO.replace("auto", "manual"));
        host.Forms.itemClick(dialog, "tbmain", "confirm");
        // Once both are set, the dialog returns an HRRuleConfigBean carrying the rule number, and
        // the parent gains a second entry row.
        assertEquals("RULE003", ((HRRuleConfigBean) dialog.getReturnData()).getRuleNumber());
        assertEquals(2, v.getModel().getEntryRowCount("setvalueruleentry"));
    }

    @Test
    public void submitWarnsAuditSyncsAndPolicySwitch() {
        FormView v = host.Host.edit("hrcs_coordstrategy", 702L, null);
        v.getModel().setValue("rulepolicytype", "decision_table");
        // Declining the confirm raised by the policy change reverts rulepolicytype to
        // decision_set.
        v.answerConfirm("rulepolicytype", false);
        assertEquals("decision_set", v.getModel().getValue("rulepolicytype"));
        v.invokeOperation("submitconfirm");
        // Submitting strategy 702 asks first about the automatic strategy; the stored status
        // changes only after the answer.
        assertTrue(v.lastLog("confirm").startsWith("confirm submit: 协作处理策略设置为“自动处理”"));
        v.answerConfirm("submit", true);
        assertEquals("B", host.Host.row("hrcs_coordstrategy", 702L).getString("status"));
        // After submit, both the decision table control and the cached pageStatus switch to view.
        assertEquals("view", v.flag("decisiontableap", "pageState"));
        assertEquals("view", v.getPageCache().get("pageStatus"));
        v.invokeOperation("auditsyn");
        assertEquals("C", host.Host.row("hrcs_coordstrategy", 702L).getString("status"));
        // Audit-and-sync sets status C and writes 702 into coordstrategy of app config 502.
        assertEquals(702L, host.Host.row("hrcs_coordappcfg", 502L).getLong("coordstrategy"));
        v.getModel().setValue("filterresult", null, 0);
        // Clearing filterresult in row 0 makes save fail, with an error naming that row's rule,
        // RULE002.
        assertTrue(!v.invokeOperation("save").isSuccess());
        assertEquals("error: 规则“RULE002”的条件或结果未设置。", v.lastLog("error: "));
    }

    @Test
    public void submitWarnsOfAnAutomaticRowOfTheTableOnScreen() {
        FormView v = host.Host.edit("hrcs_coordstrategy", 703L, null);
        // The warning comes from the table body on screen: one automatic row is enough, and
        // declining leaves the status at A.
        v.<DecisionTable>getControl("decisiontableap").setTableBody("[{\"coordstrategy\":\"auto\"}]");
        v.invokeOperation("submitconfirm");
        assertTrue(v.lastLog("confirm").startsWith("confirm submit: 协作处理策略设置为“自动处理”"));
        v.answerConfirm("submit", false);
        assertEquals("A", host.Host.row("hrcs_coordstrategy", 703L).getString("status"));
    }

    @Test
    public void decisionTableParamsOfTheStrategy() {
        FormView v = host.Host.edit("hrcs_coordstrategy", 702L, null);
        // The paramconfig custom event from the decision table opens the parameter form with the
        // strategy's param key.
        v.fire(p -> p.customEvent(new CustomEventArgs(v.getControl("decisiontableap"), "decisiontableap", "paramconfig", null)));
        assertEquals("hrcs_decision_param", v.lastShown().getFormId());
        assertEquals("R10.hom_onbrdbill", v.lastShown().getCustomParam("strategyParamKey"));
    }

    @Test
    public void listSubmitWarnsAndAuditSyncs() {
        ListView list = (ListView) host.Host.open("hrcs_coordstrategy_list", CoordTestData.params("coordbizobject", "hom_onbrd"));
        // The list shows two rows under this filter, while the selection below names three ids;
        // 703 is submitted along with them.
        assertEquals(2, list.getRows().size());
        list.select(701L, 702L, 703L);
        list.invokeOperation("submitconfirm");
        // The list confirm joins its entries with " / " and ends with the number CS2.
        assertTrue(list.lastLog("confirm").endsWith(" / 编码：CS2"));
        list.answerConfirm("submit", true);
        assertEquals("B", host.Host.row("hrcs_coordstrategy", 703L).getString("status"));
        list.select(701L);
        list.invokeOperation("auditsyn");
        // Auditing 701 points config 501 at it and leaves 0 in the coordstrategy of config 502.
        assertEquals(701L, host.Host.row("hrcs_coordappcfg", 501L).getLong("coordstrategy"));
        assertEquals(0L, host.Host.row("hrcs_coordappcfg", 502L).getLong("coordstrategy"));
    }

    @Test
    public void copyFromTheListOpensANewStrategyWithTheSourceDecisionTable() {
        ListView list = (ListView) host.Host.open("hrcs_coordstrategy_list", CoordTestData.params("coordbizobject", "hom_onbrd"));
        list.select(703L);
        list.invokeOperation("copy");
        FormView v = CoordTestData.child(list);
        // Copy opens a child in add-new state with no number. It loads the source's stored
        // tablehead into the decision table and shows flexpanelap6.
        assertEquals(kd.bos.bill.OperationStatus.ADDNEW, v.getFormShowParameter().getStatus());
        assertNull(v.getModel().getValue("number"));
        assertEquals(host.Host.row("hrcs_coordstrategy", 703L).getString("tablehead"), v.flag("decisiontableap", "tableHead"));
        assertEquals(Boolean.TRUE, v.flag("flexpanelap6", "visible"));
    }
}
