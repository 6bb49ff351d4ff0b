/*
 * Prepares the parameter-configuration form before binding, using custom params from the opening
 * page. When virField is not "true", it hides "flexpanelap1", sets "flexpanelap" to a 500px height
 * and preloads the result control with any default JSON. For a field group, the result control is
 * given the paramKey instead. Strategy parameter keys, when supplied, set the condition control's
 * input keys.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.ext.hr.ruleengine.controls.DecisionTableParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.coordination.RuleSchConstants;

/**
 * <p>规则表格参数配置</p>
 *
 */
public final class CoordRuleSchTableParamFormPlugin extends AbstractFormPlugin implements RuleSchConstants {

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        final DecisionTableParam resultParamControl = getResultParamControl();
        final Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        final String isVirField = (String) customParams.get("virField");
        final String defaultResultJson = (String) customParams.get("defaultresultjson");
        final String paramKey = (String) customParams.get("paramKey");
        // Any value other than exactly "true", including a missing one, takes the single-field
        // path.
        if (!Boolean.TRUE.toString().equals(isVirField)) {
            this.getView().setVisible(false, "flexpanelap1");
            final Map<String, Object> props = Maps.newHashMapWithExpectedSize(2);
            props.put("h", "500px");
            this.getView().updateControlMetadata("flexpanelap", props);
            // An empty default leaves the result control's bound value in place.
            if (!HRStringUtils.isEmpty(defaultResultJson)) {
                resultParamControl.setValue(defaultResultJson);
            }
        } else {
            resultParamControl.setParamKeys(paramKey);
        }

        final String inPutParamKey = (String) customParams.get("strategyParamKey");
        if (!HRStringUtils.isEmpty(inPutParamKey)) {
            getConditionParamControl().setInputParamKeys(inPutParamKey);
        }

    }

    private DecisionTableParam getConditionParamControl() {
        return (DecisionTableParam) getControl("conditionparam");
    }

    private DecisionTableParam getResultParamControl() {
        return (DecisionTableParam) getControl("resultparam");
    }

}
