// Stand-in for the host platform: the head of a decision table, its condition and result params.
package kd.bos.ext.hr.ruleengine.infos;

import java.util.List;

public class DecisionTableHeadInfo {
    private List<DecisionParamInfo> conditionParams;
    private List<DecisionParamInfo> resultParams;

    public List<DecisionParamInfo> getConditionParams() {
        return conditionParams;
    }

    public void setConditionParams(List<DecisionParamInfo> conditionParams) {
        this.conditionParams = conditionParams;
    }

    public List<DecisionParamInfo> getResultParams() {
        return resultParams;
    }

    public void setResultParams(List<DecisionParamInfo> resultParams) {
        this.resultParams = resultParams;
    }
}
