/*
 * Opens the field filter condition editor for a form number and checks the filter grid it builds
 * from the example data. The checks cover its columns, the lookup parameters of the referenced
 * fields, and the rule and condition name returned on confirm. An editor opened with no filter
 * condition refuses to confirm.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import host.Host;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;

public class FieldFilterConditionTest {
    @Test
    public void gridSetUpLookupsAndConfirm() {
        Host.reset();
        Host.loadDataFile("examples/econtract.json");
        Map<String, Object> params = new HashMap<>();
        params.put("formnumber", "hrpi_person");
        params.put("conditionname", "入职条件");
        params.put("filtercondition", "{\"filterRow\":[{\"propName\":\"name\",\"compareType\":\"like\",\"value\":\"张\"}]}");
        FormView v = Host.open("hrcs_fieldfiltercondition", params);
        // Columns list the form's own fields plus the number and name of each referenced object.
        assertEquals("[number, name, position.number, position.name, dept.number, dept.name]",
                v.flag("filtergridap", "columns").toString());
        FilterGrid grid = v.getControl("filtergridap");
        Map<String, Object> his = grid.f7("position.name").getCustomParams();
        // Position lookups filter by version and hide used data; dept only hides used data and
        // opens as a lookup.
        assertEquals("by_version", his.get("listFilterType"));
        assertEquals(Boolean.FALSE, his.get("isShowUsed"));
        assertEquals("{\"isShowUsed\":false}", com.alibaba.fastjson.JSON.toJSONString(grid.f7("dept.name").getCustomParams()));
        assertEquals(true, grid.f7("dept.name").isLookUp());
        v.invokeOperation("confirm");
        // Confirm returns the filter as a JSON string nested inside the result, with its keys
        // reordered alphabetically, plus the condition name.
        assertEquals("return {\"rule\":\"{\\\"filterRow\\\":[{\\\"compareType\\\":\\\"like\\\",\\\"propName\\\":\\\"name\\\","
                + "\\\"value\\\":\\\"张\\\"}]}\",\"conditionname\":\"入职条件\"}", v.lastLog("return "));
        FormView empty = Host.open("hrcs_fieldfiltercondition", java.util.Collections.singletonMap("formnumber", "hrpi_person"));
        // Without a filter condition, confirm fails and logs a tip.
        assertFalse(empty.invokeOperation("confirm").isSuccess());
        assertEquals("tip: 请配置规则。", empty.lastLog("tip: "));
    }

    @Test
    public void eachEditorKeepsItsOwnFormsFields() {
        Host.reset();
        Host.loadDataFile("examples/econtract.json");
        FormView person = Host.open("hrcs_fieldfiltercondition", java.util.Collections.singletonMap("formnumber", "hrpi_person"));
        // Opening a second editor for another form must not change the first editor's lookup
        // settings.
        Host.open("hrcs_fieldfiltercondition", java.util.Collections.singletonMap("formnumber", "bos_org"));
        FilterGrid grid = person.getControl("filtergridap");
        assertEquals("by_version", grid.f7("position.name").getCustomParams().get("listFilterType"));
    }
}
