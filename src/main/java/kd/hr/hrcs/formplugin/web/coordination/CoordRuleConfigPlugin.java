/*
 * Drives a rule configuration form whose condition and result are edited in rule engine controls.
 * Before binding, number and name are filled from the passed hrRule bean or a code rule. Both
 * controls also get their scene, parameter keys, filter maps and saved values from custom
 * parameters. After binding, sections are shown or hidden and made read-only in view mode.
 * Choosing confirm on the toolbar validates the visible controls, returns a new HRRuleConfigBean
 * to the parent and closes the form. The ruledate field is only used to push a formatted date into
 * both controls.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.ruleengine.controls.ResultControl;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.ext.hr.ruleengine.controls.RuleControl;
import kd.bos.ext.hr.ruleengine.controls.RuleResult;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.model.coordination.HRRuleConfigBean;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.coordination.RuleSchConstants;

import org.apache.commons.collections.CollectionUtils;

public final class CoordRuleConfigPlugin extends AbstractFormPlugin implements RuleSchConstants {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener on tbmain is what routes toolbar clicks, including confirm, to itemClick.
        Toolbar control = getView().getControl("tbmain");
        control.addItemClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if ("ruledate".equals(fieldKey)) {
            Object newDate = e.getChangeSet()[0].getNewValue();
            if (null == newDate) return;
            if (newDate instanceof Date) {
                // The pattern comes from the page cache key ruleDateFormat, and the same formatted
                // string goes to both controls.
                String dateFormat = getView().getPageCache().get("ruleDateFormat");
                String date = HRDateTimeUtils.format((Date) newDate, dateFormat);
                RuleCondition control = getControl("ruleconditionap");
                control.setDate(date);
                RuleResult ruleResult = getControl("ruleresultap");
                ruleResult.setDate(date);
            }
            // Clearing the field fires this handler again with a null value, which returns at the
            // null check, so the date is not kept on the model.
            this.getModel().setValue("ruledate", null);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initValue();
    }

    @Override
    public void afterBindData(EventObject e) {
        this.initVisible();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // 当规则名称值为空时,自动设置值为规则编号
        if (OperationStatus.ADDNEW.equals(status) || OperationStatus.EDIT.equals(status)) {
            Object name = this.getModel().getValue("name");
            if (name == null || HRStringUtils.isEmpty(String.valueOf(name))) {
                String number = this.getModel().getDataEntity().getString("number");
                if (!HRStringUtils.isEmpty(number)) {
                    this.getModel().setValue("name", number);
                }
            }
        }
        if (OperationStatus.VIEW.equals(status)) {
            // In view mode the name field is also disabled; initVisible has already set both rule
            // controls to view state.
            this.getView().setEnable(Boolean.FALSE, new String[]{"name"});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Any validation message stops the confirm before data is returned. Otherwise the changed
        // flag is cleared before close is invoked, so the close operation does not treat the form
        // as modified.
        if (key.equals("confirm")) {
            List<String> msgList = getRuleControlValidateMsg();
            if (!CollectionUtils.isEmpty(msgList)) {
                msgList.forEach(msg -> this.getView().showTipNotification(msg));
                return;
            }
            returnConditionToParent();
            this.getModel().setDataChanged(false);
            this.getView().invokeOperation("close");
        }
    }

    private void initValue() {
        FormShowParameter para = getView().getFormShowParameter();
        Map<String, Object> customParams = para.getCustomParams();
        // sceneId is read once here because both control initialisers use it to set their scene.
        Long sceneId = this.getSceneId();
        // hrRule must be passed as a fastjson JSONObject; other types fail the cast.
        HRRuleConfigBean rule = JSONObject.toJavaObject((JSONObject) customParams.get("hrRule"), HRRuleConfigBean.class);
        // Number is set before name because initRuleName copies the number when no rule was
        // passed.
        this.initRuleNumber(rule);
        this.initRuleName(rule);
        // 单据默认值是添加的，这里初始化数据后重新更改为未修改
        this.getModel().setDataChanged(false);
        this.initRuleConditionControl(sceneId, rule, customParams);
        this.initRuleResultControl(sceneId, rule, customParams);
    }

    private void initRuleName(HRRuleConfigBean rule) {
        if (null == rule) {
            getModel().setValue("name", getModel().getValue("number"));
            return;
        }
        getModel().setValue("name", rule.getRuleName());
    }

    /**
     * When no number is given, a new hrcs_ruledesignconfig object is created only to look up its
     * code rule and draw the next number from it; the object itself is not saved here.
     */
    private void initRuleNumber(HRRuleConfigBean rule) {
        String ruleNumber;
        if (null == rule || HRStringUtils.isEmpty(rule.getRuleNumber())) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(
                    "hrcs_ruledesignconfig");
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(
                    dynamicObject.getDataEntityType().getName(), dynamicObject, null);
            ruleNumber = CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);
        } else {
            ruleNumber = rule.getRuleNumber();
        }
        getModel().setValue("number", ruleNumber);
    }


    private void initRuleResultControl(Long sceneId, HRRuleConfigBean rule, Map<String, Object> customParams) {
        RuleResult ruleResult = getRuleResultControl();
        // Both getRuleResultControl calls return the ruleresultap control, so the scene is set on
        // the same control as ruleResult.
        if (sceneId != null) {
            ResultControl resultControl = getRuleResultControl();
            resultControl.setScene(sceneId.toString());
        }
        String isVirField = (String) customParams.get("virField");

        String defaultResultJson = (String) customParams.get("defaultresultjson");

        String paramKey = (String) customParams.get("paramKey");

        String targetFilterMapStr = (String) customParams.get("targetFilterMap");

        String filterMapStr = (String) customParams.get("filterMap");

        String entryKey = (String) customParams.get("entryKey");

        // Parameter change is disabled and the button hidden unless virField is "true" and
        // entryKey is not useoldruleentry; for example virField "true" with entryKey "x" leaves
        // both untouched.
        if (!Boolean.TRUE.toString().equals(isVirField)) {
            ruleResult.setParamChange(Boolean.FALSE);
            ruleResult.setHideButton(Boolean.TRUE);
        } else if(HRStringUtils.equals("useoldruleentry", entryKey)) {

            ruleResult.setParamChange(Boolean.FALSE);
            ruleResult.setHideButton(Boolean.TRUE);
        }

        // The default result JSON is applied first, so a saved filterResult from the passed rule,
        // applied at the end, replaces it.
        if (!HRStringUtils.isEmpty(defaultResultJson)) {
            ruleResult.setValueAndUpdateControl(defaultResultJson);
        }

        // 设置参数控件Key
        if (!HRStringUtils.isEmpty(paramKey)) {
            // For useoldruleentry the result parameter keys are never set, in line with the
            // disabled parameter change above.
            if(!HRStringUtils.equals("useoldruleentry", entryKey)) {
                ruleResult.setParamKeys(paramKey);
            }
        }

        // targetFilterMap is only used by the result control, while filterMap is given to both
        // controls.
        if (!HRStringUtils.isEmpty(targetFilterMapStr)) {
            Map<String, String> targetFilterMap = SerializationUtils.fromJsonString(targetFilterMapStr, Map.class);
            ruleResult.setTargetFilterMap(targetFilterMap);
        }

        if (!HRStringUtils.isEmpty(filterMapStr)) {
            Map<String, String> filterMap = SerializationUtils.fromJsonString(filterMapStr, Map.class);
            ruleResult.setFilterMap(filterMap);
        }

        // Without a passed rule the controls keep only the defaults set above.
        if (null == rule) {
            return;
        }
        String filterResult = rule.getFilterResult();
        if (!HRStringUtils.isEmpty(filterResult)) {
            ruleResult.setValueAndUpdateControl(filterResult);
        }
    }

    private void initRuleConditionControl(Long sceneId, HRRuleConfigBean rule, Map<String, Object> customParams) {
        RuleCondition ruleCondition = getRuleConditionControl();
        if (sceneId != null) {
            // Condition parameter keys come from strategyParamKey, not paramKey, and are set only
            // when a scene id exists.
            String paramKey = (String) customParams.get("strategyParamKey");
            if (!HRStringUtils.isEmpty(paramKey)) {
                ruleCondition.setParamKeys(paramKey);
            }
            ruleCondition.setScene(String.valueOf(sceneId));
        }


        String filterMapStr = (String) customParams.get("filterMap");
        if (!HRStringUtils.isEmpty(filterMapStr)) {
            Map<String, String> filterMap = SerializationUtils.fromJsonString(filterMapStr, Map.class);
            ruleCondition.setFilterMap(filterMap);
        }

        if (null == rule) {
            return;
        }
        String filterCondition = rule.getFilterCondition();
        if (!HRStringUtils.isEmpty(filterCondition)) {
            ruleCondition.setValueAndUpdateControl(filterCondition);
        }
    }

    private void initVisible() {
        // A section whose custom parameter is absent stays visible, because isVisibility defaults
        // to true.
        this.setControlVisibility(isBaseInfoVisibility(), "flexbaseinfo");
        this.setControlVisibility(isRuleConditionVisibility(), "flexcondition");
        this.setControlVisibility(isRuleResultVisibility(), "flexresult");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(status)) {
            getRuleResultControl().setPageState("view");
            getRuleConditionControl().setPageState("view");
        }
    }

    private Boolean isVisibility(String controlName) {
        // A custom parameter that is present but not a Boolean throws ClassCastException here.
        Boolean isValue = (Boolean) this.getView().getFormShowParameter().getCustomParam(controlName);
        return null == isValue ? Boolean.TRUE : isValue;
    }

    private Boolean isBaseInfoVisibility() {
        return isVisibility("baseInfoVisibility");
    }

    private Boolean isRuleConditionVisibility() {
        return isVisibility("ruleConditionVisibility");
    }

    private Boolean isRuleResultVisibility() {
        return isVisibility("ruleResultVisibility");
    }

    private void setControlVisibility(Boolean visible, String controlName) {
        if (null != visible) {
            getView().setVisible(visible, new String[]{controlName});
        }
    }

    private List<String> getRuleControlValidateMsg() {
        List<String> msgList = new ArrayList<>();
        // Only visible sections are validated, so a hidden condition or result never blocks
        // confirm; messages from both controls are gathered before any is shown.
        if (isRuleConditionVisibility()) {
            validateRuleControl(msgList, getRuleConditionControl());
        }
        if (isRuleResultVisibility()) {
            validateRuleControl(msgList, getRuleResultControl());
        }
        return msgList;
    }

    private void validateRuleControl(List<String> msgList, RuleControl ruleControl) {
        RuleValidateInfo validate = ruleControl.validate();
        if (!validate.isSuccess()) {
            msgList.addAll(validate.getMsgList());
        }
    }

    private void returnConditionToParent() {
        HRRuleConfigBean rule = this.getHrRule();
        this.getView().returnDataToParent(rule);
    }

    /**
     * The bean is built from the current model and controls, not from the passed hrRule, so only
     * name, number, scene id, condition and result are returned.
     */
    private HRRuleConfigBean getHrRule() {
        HRRuleConfigBean rule = new HRRuleConfigBean();
        rule.setRuleName(this.getName());
        rule.setRuleNumber(this.getNumber());
        rule.setSceneId(this.getSceneId());
        rule.setFilterCondition(this.getFilterCondition());
        rule.setFilterResult(this.getFilterResult());
        return rule;
    }

    private String getFilterCondition() {
        RuleCondition ruleControl = getRuleConditionControl();
        return ruleControl.getValue();
    }

    private RuleCondition getRuleConditionControl() {
        return getControl("ruleconditionap");
    }

    private String getFilterResult() {
        RuleResult ruleControl = getRuleResultControl();
        return ruleControl.getValue();
    }

    private RuleResult getRuleResultControl() {
        return getControl("ruleresultap");
    }

    private String getName() {
        return this.getModel().getDataEntity().getString("name");
    }

    private String getNumber() {
        return this.getModel().getDataEntity().getString("number");
    }

    private Long getSceneId() {
        Object sceneId = this.getView().getFormShowParameter().getCustomParam("sceneId");
        // Only a Long value is accepted; an Integer or string sceneId yields null, and then
        // neither control gets a scene.
        if (sceneId instanceof Long) {
            return (Long) sceneId;
        }
        return null;
    }

    private Long getRuleId() {
        Object ruleId = this.getView().getFormShowParameter().getCustomParam("ruleId");
        if (ruleId instanceof Long) {
            return (Long) ruleId;
        }
        return null;
    }

}
