/*
 * Opens the entity field mapping list with its rows passed as a JSON entityfields parameter, then
 * checks the shown rows, the preselected row, quick search and paging. Each row shows number, name
 * and entity name. A search that matches nothing and an empty field list both throw the same
 * business exception.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

import host.Host;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.list.ListView;

public class EntityFieldMappingProviderTest {
    @Test
    public void fieldRowsQuickSearchAndPreselectedRow() {
        Host.reset();
        java.util.Map<String, Object> params = new java.util.HashMap<>();
        params.put("entityfields", "[{\"number\":\"hrpi_person.name\",\"localName\":\"姓名\",\"entityLongName\":\"人员\"},"
                + "{\"number\":\"hrpi_person.dept.name\",\"localName\":\"部门名称\",\"entityLongName\":\"人员.部门\"}]");
        // selectfieldnumber picks the row to preselect when the list opens.
        params.put("selectfieldnumber", "hrpi_person.dept.name");
        ListView list = (ListView) Host.open("hrcs_entityfieldmp_list", params);
        assertEquals("[number=hrpi_person.name | name=姓名 | entityname=人员, number=hrpi_person.dept.name | name=部门名称 | entityname=人员.部门]",
                list.getShownRows().toString());
        assertEquals("hrpi_person.dept.name", list.getSelectedRows().get(0).getNumber());
        // Two terms joined by a backspace character keep both rows, one matched on name and one on
        // number.
        list.fastSearch("number,name", "姓名\bdept");
        assertEquals(2, list.getShownRows().size());
        list.fastSearch("name", "部门");
        assertEquals("[number=hrpi_person.dept.name | name=部门名称 | entityname=人员.部门]", list.getShownRows().toString());
        // Row ids begin with a brace, so each id is JSON text rather than a number.
        assertEquals(0, list.getRows().get(0).getString("id").indexOf("{"));
        try {
            list.fastSearch("number", "xyz");
            fail();
        } catch (KDBizException e) {
            assertEquals("未搜索到符合条件的字段。", e.getMessage());
        }
        try {
            Host.open("hrcs_entityfieldmp_list", Collections.singletonMap("entityfields", "[]"));
            fail();
        } catch (KDBizException e) {
            assertEquals("未搜索到符合条件的字段。", e.getMessage());
        }
    }

    @Test
    public void preselectedFieldIsSelectedOnlyOnItsPage() {
        Host.reset();
        java.util.Map<String, Object> params = new java.util.HashMap<>();
        params.put("entityfields", "[{\"number\":\"p.a\"},{\"number\":\"p.b\"},{\"number\":\"p.c\"},{\"number\":\"p.d\"}]");
        params.put("selectfieldnumber", "p.b");
        ListView list = (ListView) Host.open("hrcs_entityfieldmp_list", params);
        // With two rows per page, the preselected p.b sits on the first page and is selected
        // there; the page starting at row 2 has no selection.
        list.setPage(0, 2);
        assertEquals("p.b", list.getSelectedRows().get(0).getNumber());
        list.setPage(2, 2);
        assertTrue(list.getSelectedRows().isEmpty());
    }
}
