/*
 * Runs the coordination rule-scheme edit form over examples/coordrulesch.json and opens scheme 1
 * in setUp. The helpers act for the client. node clicks a field under tree group 520, custom fires
 * a decision-table custom event, returnRule answers the rule designer's close callback with a rule
 * JSON, and storedRule reads the saved per-field rule row. The tests follow the form's two edit
 * modes, base info and rule editing, which the form tracks with page-cache tags. They cover
 * designing rules, switching policy, guarding unsaved changes, submitting, and decision-table
 * import and export.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Forms;
import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.hr.ruleengine.controls.DecisionTable;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class CoordRuleSchEditTest {

    /**
     * Decision-table header with one condition column, empgroup, and one result column,
     * posset_pos. The param form returns it, and it is then compared with the table header and the
     * stored rule.
     */
    private static final String HEAD = "[{\"key\":\"empgroup\",\"name\":\"员工组\",\"type\":\"condition\"},"
        + "{\"key\":\"posset_pos\",\"name\":\"岗位信息集\",\"type\":\"result\"}]";

    private FormView view;

    @Before
    public void setUp() {
        Host.reset();
        Host.loadDataFile("examples/coordrulesch.json");
        view = Host.edit("hrcs_coordrulesch", 1L, null);
    }

    /**
     * Sets the tree control's focus and then calls every registered node-click listener with
     * parent 520 and the same node id, as one user click would.
     */
    private void node(String id) {
        TreeView tree = view.getControl("fieldtreeview");
        tree.treeNodeClick("520", id);
        TreeNodeEvent e = new TreeNodeEvent(tree, "520", id);
        for (TreeNodeClickListener l : tree.getTreeNodeClickListeners()) {
            l.treeNodeClick(e);
        }
    }

    /**
     * Sends a customEvent from the decision-table control through the view's plugins; the event
     * name, such as export, import, paramconfig or noMoveUp, picks the branch.
     */
    private void custom(String event) {
        CustomEventArgs e = new CustomEventArgs(view.getControl("decisiontableap"), "decisiontableap", event, null);
        view.fire(p -> p.customEvent(e));
    }

    /**
     * Passes a rule JSON carrying the given number to the close callback of the last shown form,
     * as the rule designer does on closing.
     */
    private void returnRule(String entry, String number) {
        view.deliverClosed(view.lastShown().getCloseCallBack(), JSONObject.parseObject(
            "{\"ruleNumber\":\"" + number + "\",\"ruleName\":\"n\",\"filterCondition\":\"c\",\"filterResult\":\"r\"}"));
    }

    /**
     * Returns the first stored hrcs_coordschfieldrule row whose field equals the given id, or null
     * when there is none.
     */
    private DynamicObject storedRule(long field) {
        for (DynamicObject r : host.Store.select("hrcs_coordschfieldrule", new QFilter[] {new QFilter("field", "=", field)}, null)) {
            return r;
        }
        return null;
    }

    @Test
    public void openBuildsTheTreeAndLoadsTheFirstFieldInViewMode() {
        TreeView tree = view.getControl("fieldtreeview");
        // On open, group node 520 is disabled and the field icons mark must-input or not. Focus
        // lands on field 601, whose rule R001 loads with rule editing off.
        TreeNode group = tree.findNode("520");
        assertTrue(group.isDisabled());
        assertEquals("mustinput", tree.findNode("601").getIcon());
        assertEquals("notmustinput", tree.findNode("602").getIcon());
        assertEquals("601", tree.getTreeState().getFocusNodeId());
        assertEquals("R001", view.getModel().getValue("rulenumber", 0));
        assertEquals(Boolean.TRUE, view.flag("rulemodify", "visible"));
        assertEquals(Boolean.FALSE, view.flag("ruleinfo", "enable"));
        assertEquals("view", view.flag("defaultresult", "pageState"));
        // In view mode the base save button is hidden.
        assertEquals(Boolean.FALSE, view.flag("basesave", "visible"));
        // The entity number reaches the form as a custom param, and scene 900 is filled into the
        // data entity.
        assertEquals("hrcs_coordrulesch", view.getFormShowParameter().getCustomParam("entityNum"));
        assertEquals(900L, (long) view.getModel().getDataEntity().getDynamicObject("scene").getLong("id"));
    }

    @Test
    public void newSchemeHidesRulesUntilTheBaseInfoIsSaved() {
        FormView v = Host.open("hrcs_coordrulesch", Map.of("coordbizobject", "hom_onbrdbill"));
        // A new scheme hides the rule panel and keeps the table editable. After the first save the
        // panel shows and ADDNEW is cleared from the page cache.
        assertEquals(Boolean.FALSE, v.flag("flexpanelap3", "visible"));
        assertEquals("edit", v.flag("decisiontableap", "pageState"));
        v.getModel().setValue("number", "RS010");
        v.invokeOperation("save");
        assertEquals(Boolean.TRUE, v.flag("flexpanelap3", "visible"));
        assertNull(v.getPageCache().get("ADDNEW"));
    }

    @Test
    public void baseInfoEditUndoAndSave() {
        // basemodify unlocks the base info, and basecancel restores the stored name and locks it
        // again.
        view.invokeOperation("basemodify");
        assertEquals(Boolean.TRUE, view.flag("baseinfodata", "enable"));
        view.getModel().setValue("name", "改名");
        view.invokeOperation("basecancel");
        assertEquals("入职协作方案", view.getModel().getValue("name").toString());
        assertEquals(Boolean.FALSE, view.flag("baseinfodata", "enable"));
        view.invokeOperation("basemodify");
        view.getModel().setValue("name", "改名");
        // Saving the base edit writes the new name, sets BASE_MODIFY_TAG to "false" and shows
        // basemodify again.
        view.invokeOperation("save");
        assertEquals("改名", Host.row("hrcs_coordrulesch", 1L).getString("name"));
        assertEquals("false", view.getPageCache().get("BASE_MODIFY_TAG"));
        assertEquals(Boolean.TRUE, view.flag("basemodify", "visible"));
    }

    @Test
    public void setValueAndKeepOldRulesAreDesignedChecksAndSaved() {
        // For field 602, which has no stored rule at this point, the decision table is editable.
        node("602");
        assertEquals("edit", view.flag("decisiontableap", "pageState"));
        view.invokeOperation("rulemodify");
        assertEquals("true", view.getPageCache().get("MODIFY_TAG"));
        // Turning isuserule on defaults the policy to decision_set and shows the rule container.
        view.getModel().setValue("isuserule", true);
        assertEquals("decision_set", view.getModel().getValue("rulepolicytype"));
        assertEquals(Boolean.TRUE, view.flag("rulecontainer", "visible"));
        Forms.itemClick(view, "ruletoolbar", "baraddrule");
        // In modify mode the designer opens in EDIT status. It receives the field's default result
        // and a target filter map mapping position_pos to hbpm_position.
        FormShowParameter p = view.lastShown();
        assertEquals("hrcs_ruledesignconfig", p.getFormId());
        assertEquals("EDIT", p.getStatus().name());
        assertTrue(((String) p.getCustomParam("defaultresultjson")).contains("\"param\":\"position_pos\""));
        assertEquals("{\"position_pos\":\"hbpm_position\"}", p.getCustomParam("targetFilterMap"));
        returnRule("setvalueruleentry", "R101");
        EntryGrid grid = view.getControl("setvalueruleentry");
        // Clicking the rule-number link reopens the designer with that row's rule bean. Returning
        // the same number again still leaves one row.
        grid.getHyperClickListeners().get(0).hyperLinkClick(new HyperLinkClickEvent(grid, "rulenumber", 0));
        assertEquals("R101", ((kd.hr.hbp.common.model.coordination.HRRuleConfigBean) view.lastShown().getCustomParam("hrRule")).getRuleNumber());
        returnRule("setvalueruleentry", "R101");
        assertEquals(1, view.getModel().getEntryRowCount("setvalueruleentry"));
        // Turning isuseold on defaults useoldtype to "1" and shows its condition panel.
        view.getModel().setValue("isuseold", true);
        assertEquals("1", view.getModel().getValue("useoldtype"));
        assertEquals(Boolean.TRUE, view.flag("useoldadvconap", "visible"));
        Forms.itemClick(view, "ruleflextoolbar", "rulesave");
        // With isuseold on but no keep-old rule, saving fails with an error and nothing is stored
        // for 602.
        view.invokeOperation("saveruleclick");
        assertEquals("error: 请对已有档案保持原值设置应用规则。", view.lastLog("error: "));
        assertNull(storedRule(602));
        Forms.itemClick(view, "oldruletoolbar", "oldbaraddrule");
        assertTrue(((String) view.lastShown().getCustomParam("defaultresultjson")).contains("iskeepoldvalue"));
        returnRule("useoldruleentry", "R102");
        // After R102 is added the save succeeds and the loading flag is cleared. Both entries are
        // stored on 602's rule.
        view.invokeOperation("saveruleclick");
        assertEquals("success: 保存成功。", view.lastLog("success: "));
        assertEquals(Boolean.FALSE, view.flag("$form", "loading"));
        DynamicObject rule = storedRule(602);
        assertEquals("R101", rule.getDynamicObjectCollection("setvalueruleentry").get(0).getString("rulenumber"));
        assertEquals("R102", rule.getDynamicObjectCollection("useoldruleentry").get(0).getString("oldrulenumber"));
        // A successful save leaves rule-modify mode, so the designer opened afterwards is in VIEW
        // status.
        assertEquals("false", view.getPageCache().get("MODIFY_TAG"));
        assertEquals(Boolean.TRUE, view.flag("rulemodify", "visible"));
        Forms.itemClick(view, "ruletoolbar", "baraddrule");
        assertEquals("VIEW", view.lastShown().getStatus().name());
    }

    @Test
    public void unsavedRuleEditsAreGuardedOnNodeClickCancelAndSubmit() {
        // Clearing the set-value rows leaves unsaved edits, so clicking field 602 asks GIVE_UP;
        // declining keeps focus on 601.
        view.invokeOperation("rulemodify");
        view.getModel().deleteEntryData("setvalueruleentry");
        node("602");
        assertEquals("confirm GIVE_UP: 是否放弃修改？", view.lastLog("confirm"));
        view.answerConfirm("GIVE_UP", false);
        assertEquals("601", ((TreeView) view.getControl("fieldtreeview")).getTreeState().getFocusNodeId());
        // Submit is refused while rule edits are unsaved.
        view.invokeOperation("submitrule");
        assertEquals("error: 页面没有保存，不能进行提交操作。", view.lastLog("error: "));
        // Cancelling and accepting GIVE_UP reloads the one stored row; submit then sets the
        // scheme's status to B.
        Forms.itemClick(view, "ruletoolbar", "rulecancel");
        view.answerConfirm("GIVE_UP", true);
        assertEquals(1, view.getModel().getEntryRowCount("setvalueruleentry"));
        view.invokeOperation("submitrule");
        assertEquals("B", Host.row("hrcs_coordrulesch", 1L).getString("status"));
        // With id set to 2, submit instead asks to confirm that a must-input field has no rule.
        view.getModel().setValue("id", 2L);
        view.invokeOperation("submitrule");
        assertTrue(view.lastLog("confirm").startsWith("confirm submit: 存在必填字段未配置规则"));
    }

    @Test
    public void switchesDatePolicyTypeAndStrategyFilter() {
        // Choosing a rule date pushes it to both rule controls and then clears the field itself.
        view.getModel().setValue("ruledate", "2025-03-01");
        assertEquals("2025-03-01", view.flag("decisiontableap", "date"));
        assertEquals("2025-03-01", view.flag("defaultresult", "date"));
        assertNull(view.getModel().getValue("ruledate"));
        // Turning isusedefvalue off hides the default-value container.
        view.getModel().setValue("isusedefvalue", false);
        assertEquals(Boolean.FALSE, view.flag("defvaluecontainer", "visible"));
        // A policy switch asks first. Declining restores decision_set, while accepting clears the
        // set-value rows and shows the table panel.
        view.getModel().setValue("rulepolicytype", "decision_table");
        view.answerConfirm("rulepolicytype", false);
        assertEquals("decision_set", view.getModel().getValue("rulepolicytype"));
        view.getModel().setValue("rulepolicytype", "decision_table");
        view.answerConfirm("rulepolicytype", true);
        assertEquals(0, view.getModel().getEntryRowCount("setvalueruleentry"));
        assertEquals(Boolean.TRUE, view.flag("flexpanelap6", "visible"));
        // Setting ctrlstrategy rebuilds a filter map on the default result.
        view.getModel().setValue("ctrlstrategy", "1");
        assertTrue(view.flag("defaultresult", "filterMap") instanceof Map);
    }

    @Test
    public void filterMapLimitsEntityGroupsToTheCreateOrg() {
        // With strategy 1 the cached map limits pos to entries of create org 100 or with strategy
        // '5'.
        view.getModel().setValue("ctrlstrategy", "1");
        assertEquals("{\"pos\":\"createorg = 100 or (ctrlstrategy = '5')\"}", view.getPageCache().get("filterMap"));
    }

    @Test
    public void policySwitchAsksYesNo() {
        view.getModel().setValue("rulepolicytype", "decision_table");
        // The fourth element of the recorded confirm holds its button options, here Yes/No.
        assertEquals(MessageBoxOptions.YesNo, view.getConfirms().get(0)[3]);
    }

    @Test
    public void guideAndClosingKeepFilterColumnsUnflagged() {
        // The guide opens as a page drawer and receives prompt id 77.
        Forms.click(view, "opguide");
        FormView guide = Forms.open(view.lastShown(), view);
        assertEquals("PageDrawer", view.lastShown().getOpenStyle().getShowType().name());
        assertEquals(77L, (long) (Long) guide.getFormShowParameter().getCustomParam("showPromptId"));
        // After close, the edited filtercondition cell on row 0 is no longer flagged as changed.
        view.getModel().setValue("filtercondition", "x", 0);
        view.close();
        DynamicObject row = view.getModel().getEntryEntity("setvalueruleentry").get(0);
        assertFalse(row.getDataEntityState().isBizChanged(row.getDynamicObjectType().getProperty("filtercondition").getOrdinal()));
    }

    @Test
    public void decisionTableParamsExportImportAndWarnings() {
        node("603");
        view.invokeOperation("rulemodify");
        view.getModel().setValue("isuserule", true);
        view.getModel().setValue("rulepolicytype", "decision_table");
        // Exporting an empty table only shows a tip.
        custom("export");
        assertEquals("tip: 请先在页面配置决策表数据。", view.lastLog("tip: "));
        // For field 603 the param form gets posset as its param keys, and the header it returns
        // becomes the table head.
        custom("paramconfig");
        FormView param = Forms.open(view.lastShown(), view);
        assertEquals("posset", param.flag("resultparam", "paramKeys"));
        view.deliverClosed(view.lastShown().getCloseCallBack(), HEAD);
        DecisionTable table = view.getControl("decisiontableap");
        assertEquals(HEAD, table.getTableHead());
        // With one body row set, export writes an xlsx named after scene 900. The body is then
        // cleared, and importing that file restores it.
        table.setValueAndUpdateControl("{\"tableHeadString\":" + JSONObject.toJSONString(HEAD)
            + ",\"tableBodyString\":\"[{\\\"empgroup\\\":\\\"exec\\\",\\\"posset_pos\\\":\\\"P2\\\"}]\"}");
        custom("export");
        assertEquals("download target/brm-export/decisiontable_900.xlsx", view.lastLog("download"));
        table.setValueAndUpdateControl("{\"tableHeadString\":" + JSONObject.toJSONString(HEAD) + "}");
        custom("import");
        FormView imp = Forms.open(view.lastShown(), view);
        imp.getModel().setValue("filepath", "target/brm-export/decisiontable_900.xlsx");
        Forms.click(imp, "btnok");
        assertEquals("message: 决策表导入成功，请在页面保存。", view.lastLog("message: "));
        assertEquals("[{\"empgroup\":\"exec\",\"posset_pos\":\"P2\"}]", table.getTableBody());
        // Saving stores the header on field 603's rule, and noMoveUp on a selection that includes
        // the first row only shows a tip.
        view.invokeOperation("saveruleclick");
        assertEquals(HEAD, storedRule(603).getString("tablehead"));
        custom("noMoveUp");
        assertEquals("tip: 选中行包含首行，无法上移。", view.lastLog("tip: "));
    }

    @Test
    public void paramFormForASingleFieldPreloadsItsResult() {
        // For a single field the param form hides one panel, uses a 500px height and preloads the
        // position result.
        node("602");
        custom("paramconfig");
        FormView param = Forms.open(view.lastShown(), view);
        assertEquals(Boolean.FALSE, param.flag("flexpanelap1", "visible"));
        assertEquals("500px", param.flag("flexpanelap", "h"));
        assertTrue(((String) param.flag("resultparam", "value")).contains("\"data\":\"hbpm_position\""));
        DefaultResult result = view.getControl("defaultresult");
        // Saving with isusedefvalue on and no result set fails with an error and leaves the result
        // empty.
        view.getModel().setValue("isusedefvalue", true);
        view.invokeOperation("saveruleclick");
        assertEquals("error: 请设置结果。", view.lastLog("error: "));
        assertNull(result.getValue());
    }

    @Test
    public void noFocusedFieldOpensNoParamOrRuleForm() {
        // Object 550 has one group with no fields, so no field is focused. paramconfig and
        // baraddrule open nothing, and save reports no success.
        Host.loadData("{\"hrcs_coordbizobject\": [{\"id\": 550, \"number\": \"hom_empty\", \"policyscene\": 900,"
            + " \"fieldgroupentry\": [{\"id\": 560, \"groupname\": \"空组\", \"fieldentry\": []}]}],"
            + " \"hrcs_coordrulesch\": [{\"id\": 5, \"number\": \"RS005\", \"createorg\": 100, \"coordbizobject\": 550}]}");
        view = Host.edit("hrcs_coordrulesch", 5L, null);
        custom("paramconfig");
        Forms.itemClick(view, "ruletoolbar", "baraddrule");
        assertNull(view.lastShown());
        view.invokeOperation("saveruleclick");
        assertNull(view.lastLog("success: "));
    }

    @Test
    public void keepOldTypeChosenAsANumberSavesTheRule() {
        node("602");
        view.invokeOperation("rulemodify");
        // A useoldtype given as the number 1 is still stored as the string "1".
        view.getModel().setValue("useoldtype", 1L);
        view.getModel().setValue("isuseold", true);
        Forms.itemClick(view, "oldruletoolbar", "oldbaraddrule");
        returnRule("useoldruleentry", "R102");
        view.invokeOperation("saveruleclick");
        assertEquals("1", storedRule(602).getString("useoldtype"));
    }

    @Test
    public void ruleSavedAfterStayingOnTheFieldKeepsItsName() {
        // Declining GIVE_UP keeps field 601 focused, so the saved rule carries 601's field name.
        view.invokeOperation("rulemodify");
        view.getModel().setValue("isusedefvalue", false);
        node("602");
        view.answerConfirm("GIVE_UP", false);
        view.invokeOperation("saveruleclick");
        assertEquals("职级", storedRule(601).getString("fieldname"));
    }
}
