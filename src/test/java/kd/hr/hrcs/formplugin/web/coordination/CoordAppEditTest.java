/*
 * Drives the coordination app config list and edit forms against the CoordTestData fixture,
 * reloaded before each test, so ids such as 501 to 504 refer to that data. It shows how a new
 * config takes its org and business object from the filtered list, and how lookups are filtered or
 * refused when a needed field is empty. It also shows how save and enable reject a second enabled
 * config for the same org and business object pair.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class CoordAppEditTest {
    @Before
    public void setUp() {
        CoordTestData.load();
    }

    @Test
    public void newConfigDefaultsLookupsAndOneConfigPerPair() {
        // A coordbizobject custom param narrows the list to three rows, and an edit form opened
        // from that list picks the same object up.
        ListView list = (ListView) host.Host.open("hrcs_coordappcfg_list", CoordTestData.params("coordbizobject", "hom_onbrd"));
        assertEquals(3, list.getRows().size());
        FormView edit = host.Forms.open("hrcs_coordappcfg", null, list);
        assertEquals(1L, edit.getModel().getDataEntity().getLong("org.id"));
        assertEquals("hom_onbrd", edit.getModel().getDataEntity().getString("coordbizobject.number"));
        ListShowParameter f7 = host.Forms.f7(edit, "coordrulesch", -1);
        // The rule-scheme lookup is limited to the chosen object's id and to schemes of create org
        // 1 or with control strategy '5'.
        assertEquals("[coordbizobject = 2209721073430190080, createorg = 1 or (ctrlstrategy = '5')]", f7.getListFilterParameter().all().toString());
        edit.getModel().setValue("org", null);
        // With org cleared, the strategy lookup opens nothing and logs an error asking for the
        // create org first.
        assertNull(host.Forms.f7(edit, "coordstrategy", -1));
        assertEquals("error: 请先选择创建组织。", edit.lastLog("error: "));
        edit.getModel().setValue("org", 1L);
        // Org 1 already holds an enabled config for this object, so the save is rejected.
        assertTrue(!edit.invokeOperation("save").isSuccess());
        assertTrue(edit.lastLog("error: ").contains("当前创建组织已存在可用的数据"));
        edit.getModel().setValue("org", 2L);
        edit.getModel().setValue("coordbizobject", 202L);
        // Under org 2 with object 202 the pair is free, so the save succeeds and returns true to
        // the calling list.
        assertTrue(edit.invokeOperation("save").isSuccess());
        assertEquals(Boolean.TRUE, edit.getReturnData());
        FormView old = host.Host.edit("hrcs_coordappcfg", 504L, null);
        // The stored config 504 opens with its org field locked.
        assertEquals(Boolean.FALSE, old.flag("org", "enable"));
    }

    @Test
    public void lookupsAndSaveWithoutABusinessObject() {
        // Without a business object, the rule-scheme lookup is refused, but save still goes
        // through.
        FormView edit = host.Host.open("hrcs_coordappcfg", null);
        assertNull(host.Forms.f7(edit, "coordrulesch", -1));
        assertEquals("error: 请先选择协作业务对象。", edit.lastLog("error: "));
        assertTrue(edit.invokeOperation("save").isSuccess());
    }

    @Test
    public void enableKeepsOneConfigPerPair() {
        ListView list = (ListView) host.Host.open("hrcs_coordappcfg_list", null);
        list.select(501L, 502L, 503L, 504L);
        assertTrue(list.invokeOperation("enable").isSuccess());
        // Of the four selected rows two are enabled and two fail as already enabled; afterwards
        // 502 is enabled and 503 stays disabled.
        assertTrue(list.lastLog("confirm").contains("共4条单据，启用成功 2条，失败  2条 / 数据已为启用状态。"));
        assertEquals("1", host.Host.row("hrcs_coordappcfg", 502L).getString("enable"));
        assertEquals("0", host.Host.row("hrcs_coordappcfg", 503L).getString("enable"));
        list.select(503L);
        assertTrue(!list.invokeOperation("enable").isSuccess());
        // Enabling 503 alone fails because its org and object already have an enabled config, and
        // the error names both.
        assertEquals("error: 创建组织【华东分公司】只能有一条可用的【入职协作】协作应用配置，当前创建组织已存在可用的数据。", list.lastLog("error: "));
    }
}
