// Stand-in for the host platform: an operation plug-in that runs on the server (events empty).
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;
    protected kd.bos.entity.operate.result.OperationResult operationResult;

    public kd.bos.entity.operate.result.OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(kd.bos.entity.operate.result.OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
