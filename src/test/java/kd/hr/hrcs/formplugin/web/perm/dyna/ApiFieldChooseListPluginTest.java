/*
 * Checks the list that offers caller-supplied API fields. The fieldParam JSON becomes rows of
 * hrcs_chooseapifield whose id joins the field key and the display name with a bar. Those rows
 * then honour added filters, paging and quick search like stored rows.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class ApiFieldChooseListPluginTest {
    private static final String FIELDS = "[{'fieldKey':'name','fieldName':'姓名'},{'fieldKey':'number','fieldName':'工号'},"
            + "{'fieldKey':'dept','fieldName':'部门名称'}]";

    /**
     * Joins the id of each visible row in list order, so the assertions check order as well as
     * content.
     */
    private static String ids(ListView list) {
        return list.getRows().stream().map(r -> r.getString("id")).collect(Collectors.joining(","));
    }

    @Test
    public void showsCallerFieldsFilteredAndPaged() {
        Host.reset();
        ListView list = (ListView) Host.open("hrcs_chooseapifieldlist", Map.of("fieldParam", FIELDS));
        assertEquals("hrcs_chooseapifield", list.getBillFormId());
        assertEquals("name|姓名,number|工号,dept|部门名称", ids(list));
        list.getListShowParameter().getListFilterParameter().getQFilters().add(new QFilter("fieldnametext", "ftlike", "%名%"));
        list.refresh();
        assertEquals("name|姓名,dept|部门名称", ids(list));
        // With a page size of one, the page chosen here holds only the second of the two filtered
        // rows.
        list.setPage(1, 1);
        assertEquals("dept|部门名称", ids(list));
        assertEquals("dept", list.getRows().get(0).getString("fieldid"));
    }

    @Test
    public void quickSearchMatchesTheFieldIdOrItsName() {
        Host.reset();
        // The number field is swapped for joindate, so the term "date" matches only through a
        // field key, while 名称 matches only through a display name.
        ListView list = (ListView) Host.open("hrcs_chooseapifieldlist", Map.of("fieldParam", FIELDS.replace("'number','fieldName':'工号'", "'joindate','fieldName':'入职日期'")));
        list.fastSearch("fieldid,fieldnametext", "date");
        assertEquals("joindate|入职日期", ids(list));
        list.fastSearch("fieldid,fieldnametext", "名称");
        assertEquals("dept|部门名称", ids(list));
    }
}
