/*
 * Drives the e-sign corporate seal form through its life cycle using the rows in
 * examples/econtract.json. It opens a new seal from service provider, corporate number and app
 * number parameters, checks the defaults and field flags, and toggles the seal sort. It then fails
 * one save, passes a second, and reopens the saved row under two audit statuses. The order
 * matters: the primary key exists only after the successful save, and Host.row and Host.edit both
 * need it.
 */
package kd.hr.hrcs.formplugin.web.esign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import host.Forms;
import host.Host;
import kd.bos.mvc.form.FormView;

public class ESignCOSealEditTest {
    @Test
    public void newSealDefaultsSealTypeBySortAndSave() {
        Host.reset();
        Host.loadDataFile("examples/econtract.json");
        Map<String, Object> params = new HashMap<>();
        params.put("spId", 100L);
        params.put("corporateNumber", "C02");
        params.put("appNumber", "OLD");
        FormView v = Host.open("hrcs_esigncoseal", params);
        // The corporate number C02 and app number OLD passed in resolve to ids 202 and 301 in the
        // loaded data, and the form fills both references on open.
        assertEquals(202L, v.getModel().getDataEntity().getLong("corporate.id"));
        assertEquals(301L, v.getModel().getDataEntity().getLong("esignapp.id"));
        assertEquals(Boolean.TRUE, v.flag("sealtype", "mustinput"));
        assertEquals(Boolean.TRUE, v.flag("sealpic", "enable"));
        v.getModel().setValue("sealtype", 901L);
        // Choosing larseal clears the chosen seal type and hides the field. Going back to comseal
        // makes it required again but does not restore 901, so the first save fails.
        v.getModel().setValue("sealsortradiogrp", "larseal");
        assertNull(v.getModel().getValue("sealtype"));
        assertEquals(Boolean.FALSE, v.flag("sealtype", "visible"));
        v.getModel().setValue("sealsortradiogrp", "comseal");
        assertEquals(Boolean.TRUE, v.flag("sealtype", "mustinput"));
        v.invokeOperation("save");
        assertEquals("error: 请填写“sealtype”。", v.lastLog("error: "));
        v.getModel().setValue("sealtype", 901L);
        v.invokeOperation("save");
        assertTrue(v.isClosed());
        // substring(7) drops the "return " prefix and leaves the returned data, here an empty map.
        assertEquals("{}", v.lastLog("return ").substring(7));
        Object pk = v.getModel().getDataEntity().getPkValue();
        // Audit status 1 locks the picture when the row is reopened and status 2 unlocks it. Each
        // edit opens a fresh view, so the flag follows the stored row.
        Host.row("hrcs_esigncoseal", pk).set("thirdauditstatus", "1");
        assertEquals(Boolean.FALSE, Host.edit("hrcs_esigncoseal", pk, null).flag("sealpic", "enable"));
        Host.row("hrcs_esigncoseal", pk).set("thirdauditstatus", "2");
        FormView edit = Host.edit("hrcs_esigncoseal", pk, null);
        assertEquals(Boolean.TRUE, edit.flag("sealpic", "enable"));
        Forms.click(edit, "btncancel");
        assertTrue(edit.isClosed());
    }
}
