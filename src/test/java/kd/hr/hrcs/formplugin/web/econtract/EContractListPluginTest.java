/*
 * Runs the e-contract list operations against an in-process e-sign provider. Setup registers app
 * APP-1 with one corp id, authenticates one user identity, loads app config 302 and the example
 * contracts, and then opens the contract list. Each test selects a row, invokes an operation and
 * reads the result line the list logged. ESignServer calls such as userSign change the provider's
 * state between steps, which moves contracts through signing, status queries, previews, company
 * signing, cancel and abolish.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import esign.provider.ESignServer;
import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.mvc.list.ListView;

public class EContractListPluginTest {
    private ListView list;

    @Before
    public void setUp() {
        Host.reset();
        // Config 302 carries the number APP01, which is the appnum named by contract row 4 below.
        Host.loadData("{\"hrcs_esignappcfg\":[{\"id\":302,\"number\":\"APP01\",\"appid\":\"APP-1\",\"appsecret\":\"s3cret\",\"corporate\":201}]}");
        Host.loadDataFile("examples/econtract.json");
        ESignServer.addApp("APP-1", "s3cret", java.util.Collections.singletonList("C01"));
        ESignServer.userAuth("110101199001011234");
        list = (ListView) Host.open("hrcs_contractest_list", null);
    }

    /**
     * Selects one row, runs the operation and returns the log entry second from the end, where the
     * operation's tip or message sits.
     */
    private String run(Object pk, String op) {
        list.select(pk);
        list.invokeOperation(op);
        return list.getLog().get(list.getLog().size() - 2);
    }

    @Test
    public void signingRunsThroughTheProvider() {
        assertEquals("success: getHandSignUrl success", run(1, "tosign"));
        DynamicObject row = Host.row("hrcs_contractest", 1);
        assertEquals("HT1", row.getString("number"));
        assertEquals("https://esign.example.com/sign/HT1", row.getString("signurl"));
        // A second tosign on an already-prepared contract only logs a tip.
        assertEquals("tip: repeat sign", run(1, "tosign"));
        assertEquals("success: getHandSignUrl success", run(1, "gethandsignurl"));
        // Until the provider records the user's signature, a status query reports signing; after
        // userSign it reports success.
        assertEquals("tip: signing!", run(1, "querysignstatus"));
        ESignServer.userSign("HT1");
        assertEquals("success: sign success", run(1, "querysignstatus"));
        // Preview and company signing both log the download, PC preview and mobile preview links,
        // separated by a carriage return and a newline.
        String links = "download:https://esign.example.com/download/HT1/劳动合同.pdf\r previewpc:https://esign.example.com/view/pc/HT1"
                + "\n previewmobile:https://esign.example.com/view/m/HT1";
        assertEquals("message: " + links, run(1, "previewanddown"));
        assertEquals("message: " + links, run(1, "companysign"));
        // Cancelling after signing logs fail.
        assertEquals("tip: fail", run(1, "contcancel"));
    }

    @Test
    public void abolishOpensTheNewContractAndSignsItAfterItCloses() {
        run(1, "tosign");
        ESignServer.userSign("HT1");
        run(1, "abolishsignflow");
        // Abolishing opens a form whose only custom param is the previous contract number. Its
        // close callback is kept so the test can answer as that form.
        CloseCallBack cb = list.lastShown().getCloseCallBack();
        assertEquals("{\"preContractNo\":\"HT1\"}", com.alibaba.fastjson.JSON.toJSONString(list.lastShown().getCustomParams()));
        Map<String, Object> back = new HashMap<>();
        back.put("abolishsignflow", "1");
        back.put("operationResult", 2L);
        back.put("preContractNo", "HT1");
        // The returned map names the new contract with operationResult 2. The list then signs it,
        // stops at authentication as the tip shows, and leaves an auth URL on row 2.
        list.deliverClosed(cb, back);
        assertEquals("tip: need auth and repeat getHandSignUrl", list.lastLog("tip: "));
        DynamicObject row = Host.row("hrcs_contractest", 2);
        assertEquals("HT2", row.getString("number"));
        assertTrue(row.getString("authurl").contains("/auth/110101199202022345"));
        try {
            // Fetching a sign URL for that contract throws instead of logging, while cancel still
            // succeeds.
            run(2, "gethandsignurl");
            fail();
        } catch (KDBizException e) {
            assertEquals("contractNo is null or unauth", e.getMessage());
        }
        assertEquals("success: success", run(2, "contcancel"));
    }

    @Test
    public void noSelectedRowIsRefusedWithAMessage() {
        try {
            // With nothing selected, the operation throws instead of logging a tip.
            list.invokeOperation("tosign");
            fail();
        } catch (KDBizException e) {
            assertEquals("请选择一条数据。", e.getMessage());
        }
    }

    @Test
    public void attachmentsNotNamedPdfAreSent() {
        // Row 4 has one attachment whose name ends in upper-case PDF and one docx; signing still
        // succeeds.
        Host.loadData("{\"bd_attachment\":[{\"id\":803,\"name\":\"劳动合同.PDF\"},{\"id\":804,\"name\":\"补充协议.docx\"}],"
                + "\"hrcs_contractest\":[{\"id\":4,\"name\":\"赵六\",\"identity\":\"110101199001011234\",\"appnum\":\"APP01\","
                + "\"econttmp\":501,\"identitytype\":601,\"attachmentfield\":[803,804]}]}");
        assertEquals("success: getHandSignUrl success", run(4, "tosign"));
    }

    @Test
    public void abolishToANewContractWithoutFilesStopsAtTheTip() {
        run(1, "abolishsignflow");
        Map<String, Object> back = new HashMap<>();
        back.put("abolishsignflow", "1");
        back.put("operationResult", 3L);
        // Result 3 with no contract number ends at the tip about the missing file.
        list.deliverClosed(list.lastShown().getCloseCallBack(), back);
        assertEquals("tip: file is null", list.lastLog("tip: "));
    }

    @Test
    public void recordsWithoutFilesOrNumberAreRefused() {
        // Row 3 has no file, so tosign stops at a tip; with no contract number, the status query
        // throws.
        assertEquals("tip: file is null", run(3, "tosign"));
        try {
            run(3, "querysignstatus");
            fail();
        } catch (KDBizException e) {
            assertEquals("contractNo is null", e.getMessage());
        }
    }
}
