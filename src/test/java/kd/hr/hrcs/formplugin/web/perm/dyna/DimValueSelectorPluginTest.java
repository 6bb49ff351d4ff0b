/*
 * Exercises the dimension value selector that the role dimension page opens for list, tree,
 * checkbox and team-block dimensions. setUp loads examples/dimvalue.json and opens
 * hrcs_roledimpage as the parent. It then seeds that page's cache with the permission JSON under
 * dataPerm_F1 and with the assigned enum info. The selector reaches that cache through the
 * mainPageId it is given. open builds show parameters from a control key shaped
 * prefix#function#group#dimId, and returned clicks OK and flattens the returned collection into
 * valtype:value strings.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.Forms;
import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.hr.hbp.business.extpoint.permission.role.IRoleDimF7CustomFilterExtPlugin;
import kd.sdk.hr.hbp.business.extpoint.permission.role.ShowBDDimF7EventArgs;

public class DimValueSelectorPluginTest {
    /**
     * Permission data for function F1 and group G1. Dimension 31 holds fixed org 501 and dynamic
     * condition 21 (valueType 2), 32 holds org 503 with includeSub, and 33 holds enum value 2.
     */
    private static final String PERM = "{'dimGroupMap':{'G1':{'dimMap':{"
            + "'ADMINORG':{'dimId':'31','dimValues':{'501':{'id':'501','name':'总部','valueType':'1'},'c21':{'id':'c21','valueType':'2','dynamicCondition':'21'}}},"
            + "'ORGTREE':{'dimId':'32','dimValues':{'503':{'id':'503','name':'销售部<S>','valueType':'1','includeSub':true}}},"
            + "'LABORTYPE':{'dimId':'33','dimValues':{'2':{'id':'2','name':'兼职','valueType':'1'}}}}}}}";
    private FormView main;

    @Before
    public void setUp() {
        Host.reset();
        // Clears registered extension plugins so a registration made in one test cannot reach the
        // next.
        HRPluginProxy.clear();
        Host.loadDataFile("examples/dimvalue.json");
        main = Host.open("hrcs_roledimpage", null);
        main.getPageCache().put("dataPerm_F1", JSON.parseObject(PERM).toJSONString());
        // Dimension 33 offers enum values 1 and 2 with ids 331 and 332, and these ids name the
        // checkbox fields.
        main.getPageCache().put("assignedDimInfo", "{\"33\":{\"enumList\":[\"1\",\"2\"],\"enumIdList\":[331,332]}}");
    }

    private FormView open(String originalKey, String showType) {
        // The fourth key segment is the dimension id, so customlist#F1#G1#31 gives 31. The HTML
        // control key swaps custom for customhtml.
        Map<String, Object> ctl = new HashMap<>(Map.of("dimShowType", showType, "entityNumber", "haos_adminorghrf7", "dimId",
                originalKey.split("#")[3], "dimensionNumber", "D", "htmlControlKey", originalKey.replace("custom", "customhtml")));
        ctl.putAll(Map.of("currentHRbuCaFunc", "F1", "dimensionGroup", "G1"));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hrcs_dimvalueselector");
        p.setCaption("组织");
        p.getCustomParams().putAll(Map.of("controlMap", Map.of(originalKey, ctl), "originalKey", originalKey, "entityNumber",
                "haos_adminorghrf7", "mainPageId", main.getPageId(), "currentHRbuCaFunc", "F1", "dimensionGroup", "G1",
                "dynamicConditionIds", "21#22#23", "viewStatus", "1"));
        return Forms.open(p, main);
    }

    @SuppressWarnings("unchecked")
    private static List<String> returned(FormView v) {
        Forms.click(v, "btnok");
        DynamicObjectCollection rows = (DynamicObjectCollection) ((Map<String, Object>) v.getReturnData()).get("collection");
        // Dynamic rows carry no id, so their condition is shown instead: fixed org 501 gives 1:501
        // and condition 21 gives 2:21.
        return rows.stream().map(r -> r.getString("valtype") + ":" + (r.get("id") == null ? r.get("dynacond") : r.get("id")))
                .collect(Collectors.toList());
    }

    @Test
    public void listDimensionLoadsLimitsLookupAndReturnsChoice() {
        FormView v = open("customlist#F1#G1#31", "list");
        assertEquals("请选择组织范围", v.flag("labelap", "text"));
        assertEquals("21", v.getModel().getValue("dynacond"));
        assertEquals(false, v.flag("htmldim", "visible"));
        // The base data lookup is restricted to id 502. The replace flattens the doubled bracket
        // of the nested filter list.
        assertEquals("[id in [502]]", Forms.f7(v, "basedataid", -1).getListFilterParameter().all().toString().replace("[[", "["));
        // A fresh selector returns what the cache holds, with the condition row first.
        assertEquals(List.of("2:21", "1:501"), returned(open("customlist#F1#G1#31", "list")));
        // Picking 502 and 503 replaces the cached org, and setting dynacond to 22 replaces
        // condition 21.
        Forms.pick(v, "basedataid", 502, 503);
        v.getModel().setValue("dynacond", "22");
        assertEquals(List.of("2:22", "1:502", "1:503"), returned(v));
        assertTrue(v.isClosed());
    }

    @Test
    public void treeDimensionOpensSelectorAndTakesItsResult() {
        FormView v = open("customvector#F1#G1#32", "tree");
        // The summary HTML escapes angle brackets in names and adds the include-subordinates
        // suffix to includeSub entries.
        assertTrue(String.valueOf(v.flag("htmlap", "content")).contains("销售部&lt;S&gt;（包含下级）；"));
        Forms.click(v, "customteamblockvectorap");
        assertEquals("hrcs_permcommontreef7", v.lastShown().getFormId());
        DynamicObjectCollection picked = new DynamicObjectCollection(host.Meta.typeOrNew("haos_adminorghrf7"), null);
        DynamicObject org = picked.addNew();
        org.set("id", "504");
        org.set("name", "分公司");
        org.set("includesub", true);
        // Delivers the tree lookup's close result with org 504 marked includesub. The
        // htmlControlKey routes it back to this vector's summary.
        v.deliverClosed(v.lastShown().getCloseCallBack(), new HashMap<>(Map.of("collection", picked, "htmlControlKey", "customhtmlvector#F1#G1#32")));
        assertTrue(String.valueOf(v.flag("htmlap", "content")).contains("分公司（包含下级）；"));
        assertEquals(List.of("1:504"), returned(v));
    }

    @Test
    public void checkboxDimensionTracksTicks() {
        FormView v = open("customcheckbox#F1#G1#33", "checkbox");
        // Checkbox fields are named cbx, then the enum id, then the key suffix. 332 (value 2)
        // starts ticked because the cache holds value 2.
        assertEquals(true, v.getModel().getValue("cbx332#F1#G1#33"));
        assertEquals(false, v.getModel().getValue("cbx331#F1#G1#33"));
        v.getModel().setValue("cbx331#F1#G1#33", true);
        v.getModel().setValue("cbx332#F1#G1#33", false);
        // After 331 is ticked and 332 unticked, only value 1 is returned.
        assertEquals(List.of("1:1"), returned(v));
    }

    @Test
    public void opensFromTheDimensionGroupsTheValidityDialogCaches() {
        // With the batch validity dialog as the parent, the selector reads that dialog's cached
        // dimension groups. Hence the plain name and condition 22.
        main = Host.open("hrcs_batchsetvalidity", Map.of("roleId", "R1"));
        FormView v = open("customvector#F1#G1#32", "tree");
        assertTrue(String.valueOf(v.flag("htmlap", "content")).contains("销售部（包含下级）；"));
        assertEquals("22", v.getModel().getValue("dynacond"));
    }

    /** Opens the vector's tree page, expands its root org, checks the nodes and clicks OK. */
    private static void pickInTreePage(FormView v, String... ids) {
        // Forms.open turns the shown parameter into a live child page whose tree can be driven.
        Forms.click(v, "customteamblockvectorap");
        FormView page = Forms.open(v.lastShown(), v);
        TreeView t = page.getControl("treeview");
        // Expanding root 501 first loads its children, so the ids below can be found and checked.
        t.getTreeNodeQueryListeners().forEach(l -> l.queryTreeNodeChildren(new TreeNodeEvent(t, null, "501")));
        for (String id : ids) {
            t.checkNode(t.findNode(id));
            t.getTreeNodeCheckListeners().forEach(l -> l.treeNodeCheck(new TreeNodeCheckEvent(t, null, id, true)));
        }
        Forms.click(page, "btnok");
    }

    @Test
    public void treePagesOpenAndTheirChoiceRedrawsTheSummary() {
        FormView v = open("customvector#F1#G1#32", "tree");
        pickInTreePage(v, "502", "504");
        assertTrue(String.valueOf(v.flag("htmlap", "content")).contains("销售部（包含下级）；研发部；分公司；"));
        // A team-block key carries a fifth segment after dimension id 34.
        v = open("customteamblock#F1#G1#34#1010", "teamblock");
        pickInTreePage(v, "502", "503");
        assertTrue(String.valueOf(v.flag("htmlap", "content")).contains("研发部；销售部；"));
    }

    @Test
    public void treeDimensionOkWithoutNewChoiceReturnsConditionsOnlyAsConditions() {
        main = Host.open("hrcs_batchsetvalidity", Map.of("roleId", "R1"));
        // Pressing OK with no new choice still returns cached condition 22 as a valtype 2 row,
        // ahead of fixed org 503.
        assertEquals(List.of("2:22", "1:503"), returned(open("customvector#F1#G1#32", "tree")));
    }

    @Test
    public void lookupExtensionsGetTheDimensionId() {
        List<String> dimIds = new ArrayList<>();
        // The extension is registered under the custom control's beforeF7Select hook. Opening the
        // lookup must hand it dimension id 31, exactly once.
        HRPluginProxy.register("kd.hr.hrcs.formplugin.web.perm.role.component.CustomCtrlPlugin#beforeF7Select", new IRoleDimF7CustomFilterExtPlugin() {
            @Override
            public void beforeShowBDDimF7(ShowBDDimF7EventArgs args) {
                dimIds.add(args.getDimId());
            }
        });
        Forms.f7(open("customlist#F1#G1#31", "list"), "basedataid", -1);
        assertEquals(List.of("31"), dimIds);
    }
}
