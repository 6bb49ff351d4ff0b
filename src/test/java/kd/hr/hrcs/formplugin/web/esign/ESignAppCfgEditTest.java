/*
 * Checks the e-sign app config edit form opened as a child of an e-sign provider form, using the
 * example data and an in-process provider that holds app APP-1. Save checks the credentials with
 * the provider, refuses an AppID already configured under the same provider, and needs service
 * class rows on the parent. A successful save returns the new id to the parent. The stored secret
 * is masked, while the edit form shows the real one again. The isXkSP path hides the secret and
 * saves after checking only the entry rows.
 */
package kd.hr.hrcs.formplugin.web.esign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import esign.provider.ESignServer;
import host.Forms;
import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;

public class ESignAppCfgEditTest {
    @Before
    public void setUp() {
        Host.reset();
        Host.loadDataFile("examples/econtract.json");
        ESignServer.addApp("APP-1", "s3cret", Collections.singletonList("C01"));
    }

    /**
     * Opens the config as a child of the provider form with the given id, so checks against the
     * parent and the parent's page cache apply.
     */
    private static FormView child(Object spId, Map<String, Object> params) {
        return Forms.open("hrcs_esignappcfg", params, Host.edit("hrcs_esignspmgr", spId, null));
    }

    private static void fill(FormView v, String appId, String secret) {
        // The app id is padded with spaces, and it is stored trimmed.
        for (String[] kv : new String[][] {{"number", "APP01"}, {"name", "人力签约"}, {"appid", " " + appId + " "},
                {"appsecret", secret}, {"serverurl", "https://esign.example.com"}, {"thirdcorpid", "C01"}}) {
            v.getModel().setValue(kv[0], kv[1]);
        }
        v.getModel().setValue("corporate", 201L);
        // Sets the value of the first extension row.
        v.getModel().setValue("value", "SCENE01", 0);
    }

    @Test
    public void standardSaveChecksCredentialsEncryptsAndReturnsTheId() {
        FormView v = child(100L, null);
        // The first extension row's key is fixed to businessId and locked, and the entry toolbar
        // is hidden.
        assertEquals("businessId", v.getModel().getValue("key", 0));
        assertEquals(Boolean.FALSE, v.flag("key", "enable[0]"));
        assertEquals(Boolean.FALSE, v.flag("advcontoolbarap", "visible"));
        // The corporate lookup excludes id 202.
        assertEquals("[id not in [202]]", Forms.f7(v, "corporate", -1).getListFilterParameter().all().toString());
        fill(v, "APP-1", "wrong");
        try {
            v.invokeOperation("save");
            fail();
        } catch (KDBizException e) {
            // A wrong secret makes save throw the provider's error.
            assertEquals("appId or appSecret is wrong", e.getMessage());
        }
        v.getModel().setValue("appsecret", "s3cret");
        v.invokeOperation("save");
        assertTrue(v.isClosed());
        // A good save closes the form and returns the new id under bdesignappcfg.
        Object id = ((Map<?, ?>) v.getReturnData()).get("bdesignappcfg");
        DynamicObject saved = Host.row("hrcs_esignappcfg", id);
        assertEquals("APP-1", saved.getString("appid"));
        // The stored secret is masked and the id is added to the parent's addAppEntryIds cache;
        // reopening shows the real secret with the model unchanged.
        assertEquals("******", saved.getString("appsecret"));
        assertEquals(String.valueOf(id), v.parent().getPageCache().get("addAppEntryIds"));
        FormView again = Forms.edit("hrcs_esignappcfg", id, null, v.parent());
        assertEquals("s3cret", again.getModel().getValue("appsecret"));
        assertFalse(again.getModel().getDataChanged());
    }

    @Test
    public void savedConfigWithoutExtensionRowsOpens() {
        FormView v = Forms.edit("hrcs_esignappcfg", 301L, null, Host.edit("hrcs_esignspmgr", 100L, null));
        // Config 301 opens even though it has no extension rows.
        assertEquals("APP-0", v.getModel().getValue("appid"));
    }

    @Test
    public void duplicateAppIdAndMissingServiceClassesAreRefused() {
        FormView v = child(100L, null);
        fill(v, "APP-0", "s3cret");
        assertFalse(v.invokeOperation("save").isSuccess());
        // APP-0 is already configured under provider 100, so save fails with a tip.
        assertEquals("tip: 当前服务商已配置AppID为“APP-0”的应用，一个服务商下只支持配置一条。", v.lastLog("tip: "));
        // Clearing the parent's entry rows makes save fail with a tip asking for service classes
        // first.
        v.parent().getModel().getEntryEntity("entryentity").clear();
        v.getModel().setValue("appid", "APP-1");
        assertFalse(v.invokeOperation("save").isSuccess());
        assertEquals("tip: 请先配置服务类注册。", v.lastLog("tip: "));
    }

    @Test
    public void xkProviderChecksEntryRowsAndSavesDirectly() {
        FormView v = child(101L, Collections.singletonMap("isXkSP", "true"));
        // For this provider, the secret field is hidden.
        assertEquals(Boolean.FALSE, v.flag("appsecret", "visible"));
        v.getModel().setValue("number", "XK01");
        v.getModel().setValue("value", null, 0);
        v.invokeOperation("save");
        // An empty value row fails with an error naming value.
        assertEquals("error: 请填写“value”。", v.lastLog("error: "));
        v.getModel().setValue("value", " SC2 ", 0);
        v.invokeOperation("save");
        assertTrue(v.isClosed());
        DynamicObject saved = Host.row("hrcs_esignappcfg", ((Map<?, ?>) v.getReturnData()).get("bdesignappcfg"));
        // The value is stored trimmed, and the config is linked to provider 101.
        assertEquals("SC2", saved.getDynamicObjectCollection("entryentity").get(0).getString("value"));
        assertEquals(101L, saved.getLong("esignsp.id"));
    }

    @Test
    public void unsavedProviderUsesTheTemporaryIdAndCloseButtons() {
        FormView parent = Host.open("hrcs_esignspmgr", null);
        // A provider that is not yet saved passes a temporary id through its page cache, and the
        // child copies it into temprelspid.
        parent.getPageCache().put("temprelspid", "T9");
        FormView v = Forms.open("hrcs_esignappcfg", null, parent);
        assertEquals("T9", v.getModel().getValue("temprelspid"));
        assertNotNull(Forms.f7(v, "corporate", -1));
        // The close button closes the form.
        Forms.click(v, "btnclose");
        assertTrue(v.isClosed());
    }

    @Test
    public void blankNameOrSceneCodeIsRefusedAndNothingIsStored() {
        FormView v = child(100L, null);
        fill(v, "APP-1", "s3cret");
        v.getModel().setValue("name", null);
        v.getModel().setValue("value", " ", 0);
        assertFalse(v.invokeOperation("save").isSuccess());
        // Both blank fields are named in one error, and a value of only spaces counts as blank;
        // the store still holds a single config row.
        assertEquals("error: 请填写“name”、“value”。", v.lastLog("error: "));
        assertEquals(1, host.Store.select("hrcs_esignappcfg", null, null).size());
    }
}
