/*
 * Exercises the user permission file form and its list. Editing loads the group, department and
 * position and refills them when the user changes; new files take their group from a parameter;
 * lookups carry filters; and the sync dialog returns the chosen labour relation types. Forms
 * opened over the list report through their return data whether the list must refresh.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import host.Forms;
import host.Host;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class UserPermfileTest {
    private ListView list;

    @Before
    public void setUp() {
        Host.reset();
        Host.loadDataFile("examples/permfile.json");
        list = (ListView) Host.open("hrcs_permfilequery", null);
    }

    /**
     * Reads a basedata field's primary key as text; a null field value throws
     * NullPointerException.
     */
    private static String id(FormView view, String field) {
        return ((DynamicObject) view.getModel().getValue(field)).getPkValue().toString();
    }

    @Test
    public void editLoadsGroupAndJobAndFollowsTheUser() {
        FormView view = Forms.edit("hrcs_userpermfile", 101L, null, list);
        assertEquals("7", id(view, "permfilegrp"));
        assertEquals("11", id(view, "department"));
        assertEquals("研发经理", view.getModel().getValue("position").toString());
        // Loading fills the derived fields without marking the model as changed.
        assertFalse(view.getModel().getDataChanged());

        // Switching to user 4 refills both department and position from that user.
        view.getModel().setValue("user", 4L);
        assertEquals("12", id(view, "department"));
        assertEquals("销售", view.getModel().getValue("position").toString());

        OperateOption option = OperateOption.create();
        view.invokeOperation("save", option);
        // Saving from this form tags the operation with tag_of_view set to true.
        assertEquals("true", option.getVariableValue("tag_of_view"));

        view.close();
        // Closing returns isNeedRefresh false unless the parent list's page cache has
        // listdatachanged set to 1, in which case it is true.
        assertEquals(Map.of("isNeedRefresh", "false"), view.getReturnData());
        FormView again = Forms.edit("hrcs_userpermfile", 101L, null, list);
        list.getPageCache().put("listdatachanged", "1");
        again.close();
        assertEquals(Map.of("isNeedRefresh", "true"), again.getReturnData());
    }

    @Test
    public void newFileTakesGroupParamAndLookupsAreLimited() {
        FormView view = Host.open("hrcs_userpermfile", Map.of("groupId", 5L));
        assertEquals("5", id(view, "permfilegrp"));
        // For a new file the org lookup is limited to ids 100 and 200, and the user lookup
        // excludes user type 6 and forbidden users.
        assertEquals("[id in [100, 200]]", Forms.f7(view, "org", -1).getListFilterParameter().all().toString());
        assertEquals("[usertype != '6' and (isforbidden = '0')]", Forms.f7(view, "user", -1).getListFilterParameter().all().toString());
        view.close();
        // A new form closed without saving returns an empty map.
        assertEquals(Map.of(), view.getReturnData());

        // Once an admin group of level 1 exists, the org lookup carries no filter at all.
        Host.loadData("{\"perm_admingroup\": [{\"id\": 10, \"level\": 1}]}");
        assertTrue(Forms.f7(view, "org", -1).getListFilterParameter().all().isEmpty());
    }

    @Test
    public void listCancelsChatNamesRowsAndLimitsLookupVariant() {
        // Chat on the list is cancelled, and each selected row carries a display name.
        list.chat();
        assertEquals("chat cancelled", list.lastLog("chat"));
        list.select(101L, 103L);
        assertEquals("张三", list.getSelectedRows().get(0).getName());
        assertEquals("机器人", list.getSelectedRows().get(1).getName());
        assertEquals(3, list.getRows().size());

        // The F7 variant of the list shows two of the three rows.
        ListView f7 = (ListView) Host.open("hrcs_permfilequeryf7", null);
        assertEquals(2, f7.getRows().size());
    }

    @Test
    public void syncDialogReturnsChosenTypes() {
        FormView view = Forms.open("hrcs_syncpermfile", null, list);
        ListShowParameter p = Forms.f7(view, "laborreltype", -1);
        // The type lookup is limited to enable 1 and status C.
        assertEquals("[enable = '1', status = 'C']", p.getListFilterParameter().all().toString());
        Forms.click(view, "btnok");
        // OK with no type chosen only shows a tip and leaves the dialog open; once a type is set,
        // the chosen rows are returned as a collection and the dialog closes.
        assertEquals("tip: 请选择用工关系类型。", view.lastLog("tip: "));
        view.getModel().setValue("laborreltype", new Object[] {1L});
        Forms.click(view, "btnok");
        assertEquals("正式", ((DynamicObjectCollection) view.getReturnData()).get(0).getString("fbasedataid.name"));
        assertTrue(view.isClosed());

        FormView cancelled = Forms.open("hrcs_syncpermfile", null, list);
        Forms.click(cancelled, "btncancel");
        assertTrue(cancelled.isClosed());
        // Cancel closes with no return data.
        assertNull(cancelled.getReturnData());
    }

    @Test
    public void userWhoseMainJobHasNoPositionFillsTheDepartment() {
        // User 5's only job entry has a department but no position; both opening an existing file
        // for that user and switching another file to that user fill department 11.
        Host.loadData("{\"bos_user\": [{\"id\": 5, \"number\": \"wangwu\", \"entryentity\": [{\"dpt\": 11, \"ispartjob\": false}]}],"
            + " \"hrcs_userpermfile\": [{\"id\": 104, \"user\": 5, \"org\": 100}]}");
        assertEquals("11", id(Forms.edit("hrcs_userpermfile", 104L, null, list), "department"));
        FormView view = Forms.edit("hrcs_userpermfile", 102L, null, list);
        view.getModel().setValue("user", 5L);
        assertEquals("11", id(view, "department"));
    }
}
