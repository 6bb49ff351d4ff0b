/*
 * Checks the employee coordination config edit form, whose data-range entry rows appear as
 * numbered sets of panel controls; the tests use suffix 10 for the first row and 11 for the
 * second. The tests cover filter conditions saved and reloaded, change-category combo items
 * narrowed per panel, the change-record switch, save checks, and panel deletion. All of it runs
 * against the coordination example data, reloaded before each test.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;

public class EmpCoordConfigEditPluginTest {
    /**
     * A filter condition on the dept field under the R10 param key, set on a panel's condition
     * control.
     */
    private static final String COND = "{\"conditions\":[{\"param\":\"R10.hom_onbrdbill.dept\",\"operator\":\"=\",\"value\":\"2\"}]}";

    @Before
    public void setUp() {
        CoordTestData.load();
    }

    /**
     * Joins the combo item values of a control with single spaces, giving strings such as "1010_S
     * 9980_S" to compare.
     */
    private static String items(FormView v, String key) {
        List<ComboItem> items = v.<ComboEdit>getControl(key).getComboItems();
        StringBuilder b = new StringBuilder();
        items.forEach(i -> b.append(i.getValue()).append(' '));
        return b.toString().trim();
    }

    @Test
    public void panelsRenderedAndFilterSurvivesSaveAndReopen() {
        FormView v = host.Host.edit("hrcs_empcoordconfig", 961L, null);
        assertEquals(Boolean.TRUE, v.flag("flexpanelap11", "visible"));
        assertEquals("301", v.flag("ruleconditionap10", "scene"));
        // Config 961 has two rows; the combo in the first panel offers only 1010_S and 9980_S.
        assertEquals("1010_S 9980_S", items(v, "chgcategory10"));
        v.<RuleCondition>getControl("ruleconditionap10").setValueAndUpdateControl(COND);
        assertTrue(v.invokeOperation("save").isSuccess());
        FormView again = host.Host.edit("hrcs_empcoordconfig", 961L, null);
        // Reopening reads the stored filter back into the same panel control.
        assertEquals(COND, again.<RuleCondition>getControl("ruleconditionap10").getValue());
    }

    @Test
    public void newRecordPanelsSwitchesAndSaveChecks() {
        FormView v = host.Host.open("hrcs_empcoordconfig", null);
        // A new record defaults its business object to hom_onbrd.
        assertEquals("hom_onbrd", v.getModel().getDataEntity().getString("coordbizobject.number"));
        // chgrecordstarttime stays disabled until isgeneratechgrecord is switched on.
        assertEquals(Boolean.FALSE, v.flag("chgrecordstarttime", "enable"));
        v.getModel().setValue("isgeneratechgrecord", true);
        assertEquals(Boolean.TRUE, v.flag("chgrecordstarttime", "enable"));
        host.Forms.itemClick(v, "advcontoolbarap", "newentry");
        host.Forms.itemClick(v, "advcontoolbarap", "newentry");
        v.getModel().setValue("chgcategory10", "1010_S");
        // Choosing 1010_S in panel 10 removes it from the options of panel 11, which offers
        // 1020_S, 9990_S and 9980_S.
        assertEquals("1020_S 9990_S 9980_S", items(v, "chgcategory11"));
        v.getModel().setValue("enablefilter11", true);
        assertEquals(Boolean.TRUE, v.flag("flexpanelap21", "visible"));
        // Save checks run in order. An enabled filter with no condition fails first; after the
        // condition is set, the second row's missing change category fails.
        assertTrue(!v.invokeOperation("save").isSuccess());
        assertEquals("error: 请检查过滤条件是否填写完整。", v.lastLog("error: "));
        v.<RuleCondition>getControl("ruleconditionap11").setValueAndUpdateControl(COND);
        assertTrue(!v.invokeOperation("save").isSuccess());
        assertEquals("error: 第2条数据范围请选择变动类别。", v.lastLog("error: "));
        host.Forms.click(v, "deleteentry10");
        // Deleting needs the callback_del_entry confirm. Afterwards the second row's condition
        // moves into the panel-10 controls and panel 11 is hidden.
        v.answerConfirm("callback_del_entry", true);
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        assertEquals(COND, v.<RuleCondition>getControl("ruleconditionap10").getValue());
        assertEquals(Boolean.FALSE, v.flag("flexpanelap11", "visible"));
        v.getModel().setValue("chgcategory10", "1020_S");
        assertTrue(v.invokeOperation("save").isSuccess());
        // Starting from one row, ten more adds go past the limit, and the extra click only logs
        // the tip capping ranges at ten.
        for (int i = 0; i < 10; i++) {
            host.Forms.itemClick(v, "advcontoolbarap", "newentry");
        }
        assertEquals("tip: 最多支持配置10条数据范围。", v.lastLog("tip: "));
    }

    @Test
    public void newRecordPanelKeptWhenChangeRecordsTurnedOn() {
        FormView v = host.Host.open("hrcs_empcoordconfig", null);
        host.Forms.itemClick(v, "advcontoolbarap", "newentry");
        v.getModel().setValue("chgcategory10", "1010_S");
        // Turning on change records keeps the category already chosen in panel 10.
        v.getModel().setValue("isgeneratechgrecord", true);
        assertEquals("1010_S", v.getModel().getValue("chgcategory10"));
    }

    @Test
    public void deletedPanelLeavesRecordChanged() {
        FormView v = host.Host.edit("hrcs_empcoordconfig", 961L, null);
        host.Forms.click(v, "deleteentry11");
        v.answerConfirm("callback_del_entry", true);
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        // Deleting a panel marks the model as changed even though nothing else was edited.
        assertTrue(v.getModel().getDataChanged());
    }
}
