// Stand-in for the host platform: runs an operation of an entity on data rows outside a form. The
// standard types (the entity layout's "operations") do the host's work on the store; any other
// operation runs the entity's operation plug-in named in the layout's "opplugins".
package kd.bos.servicehelper.operation;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject layout = host.Meta.form(entityNumber);
        String type = host.Forms.operationType(layout == null ? new JSONObject() : layout, operationKey);
        String plugin = layout == null || layout.getJSONObject("opplugins") == null ? null : layout.getJSONObject("opplugins").getString(operationKey);
        try {
            if (plugin != null) {
                AbstractOperationServicePlugIn op = (AbstractOperationServicePlugIn) Class.forName(plugin).getDeclaredConstructor().newInstance();
                op.setOption(option == null ? OperateOption.create() : option);
                op.setOperationResult(result);
                op.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, dataEntities));
            } else {
                for (DynamicObject row : dataEntities) {
                    host.Forms.applyStatus(row, type);
                    if (!"delete".equals(type)) {
                        host.Store.save(row);
                    } else {
                        host.Store.delete(entityNumber, row.getPkValue());
                    }
                }
            }
            for (DynamicObject row : dataEntities) {
                result.getSuccessPkIds().add(row.getPkValue());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create operation plug-in " + plugin, e);
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
