/*
 * Tests the paged member grid of the role member assignment form, opened for role R1 over the
 * example permission data. setUp rebuilds the host and the form before each test, and members()
 * turns the grid's current rows into "number#seq" text so a whole page can be compared in one
 * assertion. The first test reads the default first page, then switches to one row per page. The
 * second test puts a saved grid state and a query parameter into the page cache before binding. It
 * checks that the state is posted back once, that the filters narrow the rows and that a new sort
 * reorders them.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;

public class RoleAssignMemberEntryGridTest {

    private FormView view;

    @Before
    public void setUp() {
        // Reset comes first, then the data load, then the open, so every test starts from the same
        // data and a newly opened page.
        host.Host.reset();
        host.Host.loadDataFile("examples/perm.json");
        view = host.Host.open("hrcs_rolememassign", Collections.singletonMap("roleId", "R1"));
    }

    private String members() {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("memberentry");
        // seq is read from the row itself, so the text shows both the order of the rows and how
        // they are numbered.
        return rows.stream().map(r -> r.getString("membernumber") + "#" + r.getString("seq")).collect(Collectors.joining(","));
    }

    @Test
    public void pagesTheRoleMembers() {
        // The row count covers all three members of R1, but the first page shows only two of them.
        assertEquals(3, view.flag("memberentry", "rowcount"));
        assertEquals("zhao#1,qian#2", members());
        DynamicObjectCollection rows = view.getModel().getEntryEntity("memberentry");
        assertEquals("hrcs_perminitrecord", rows.get(0).getString("sourcebdtype"));
        assertEquals("42", rows.get(1).getString("sourcebd"));
        RoleAssignMemberEntryGrid grid = view.getControl("memberentry");
        // With one row per page, page 2 holds the second member; its seq stays 2, so numbering
        // runs across the whole list rather than restarting on each page.
        grid.setPageRows(1);
        grid.bindPage(2);
        assertEquals("qian#2", members());
    }

    @Test
    public void translatesFiltersAndSortsAndReplaysStateOnce() {
        view.getPageCache().put("memberentryState", "{\"pageIndex\":1}");
        view.getPageCache().put("entryQueryParam.memberentry", "{\"filterItems\":[{\"propName\":\"validend\",\"compareType\":\"13\","
                + "\"value\":\"2025-06-30\"},{\"propName\":\"dataproperty\",\"compareType\":\"67\",\"value\":\"1,\"}],"
                + "\"sortItems\":[{\"sortColumnName\":\"membernumber\",\"sortStyle\":2},{\"sortColumnName\":\"createtime\",\"sortStyle\":1}]}");
        RoleAssignMemberEntryGrid grid = view.getControl("memberentry");
        grid.bindPage(1);
        assertEquals("postback memberentry {\"pageIndex\":1}", view.lastLog("postback"));
        // The saved state is removed once it is replayed, so a later bind does not post it back
        // again.
        assertEquals(null, view.getPageCache().get("memberentryState"));
        assertEquals(1, view.flag("memberentry", "rowcount"));
        // This parameter has sort items only, so the earlier filters no longer apply: both rows
        // come back, ordered by the new sort and renumbered from 1.
        view.getPageCache().put("entryQueryParam.memberentry", "{\"sortItems\":[{\"sortColumnName\":\"isforbidden\",\"sortStyle\":1},"
                + "{\"sortColumnName\":\"membernumber\",\"sortStyle\":1}]}");
        grid.bindPage(1);
        assertEquals("qian#1,zhao#2", members());
    }
}
