/*
 * Opens the variable mapping scene list and runs both configuration operations against the
 * selected scene 401.
 */
package kd.hr.hrcs.formplugin.web.econtract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

public class VarMappingSceneListPluginTest {
    @Test
    public void openBothConfigurationsForTheSelectedScene() {
        Host.reset();
        Host.loadDataFile("examples/econtract.json");
        ListView list = (ListView) Host.open("hrcs_varmappingscene_list", null);
        list.invokeOperation("commonvariableconfig");
        // With no row selected, the operation shows nothing.
        assertNull(list.lastShown());
        list.select(401L);
        list.invokeOperation("commonvariableconfig");
        ListShowParameter p = (ListShowParameter) list.lastShown();
        assertEquals("hrcs_commonvariable", p.getBillFormId());
        // The common variable list receives the scene id, the mapped entity with its name, and the
        // service app id.
        assertEquals("{\"varMappingSceneId\":401,\"mappingEntity\":{\"hrpi_person\":\"人员\"},\"ServiceAppId\":\"hrcs\"}",
                com.alibaba.fastjson.JSON.toJSONString(p.getCustomParams()));
        list.invokeOperation("tplvariableconfig");
        // Template variable config opens in a new main tab with the same scene id and entity map
        // but without the app id.
        assertEquals("show hrcs_tplvariableconfig (MainNewTabPage) params {\"varMappingSceneId\":401,\"mappingEntity\":"
                + "{\"hrpi_person\":\"人员\"}}", list.lastLog("show "));
    }
}
