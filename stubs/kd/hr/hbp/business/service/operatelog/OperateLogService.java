// Stand-in for the host platform: the HR framework's operation log; each entry is a row of
// "bos_operatelog" in the store.
package kd.hr.hbp.business.service.operatelog;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OperateLogService {
    public static void commonWriteLog(String appId, String entity, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge desc) {
        DynamicObject row = new DynamicObject(host.Meta.typeOrNew("bos_operatelog"));
        row.set("bizappid", appId);
        row.set("bizobjid", entity);
        row.set("operationkey", opKey);
        row.set("opname", opName.loadKDString());
        row.set("opdescription", desc.loadKDString());
        row.set("user", RequestContext.get().getCurrUserId());
        host.Store.put("bos_operatelog", row);
    }
}
