/*
 * Drives the edit form of a coordination handling strategy bill. On new, copied or loaded data it
 * resolves the business object and its policy scene, refreshes the scene's filter map, and fills
 * either the decision table or the rule entry grid according to rulepolicytype. The rule toolbar
 * and the rule-number hyperlinks open a modal rule design page, and that page's close callback,
 * keyed "setvalueruleentry", feeds its result back into the entry. Before save or submit the
 * decision table's head and body are copied into model fields. submitconfirm and auditsyn add a
 * confirmation step and a config sync around the standard operations. The "pageStatus" cache key
 * and the decision table's page state follow the bill through submit, audit and their reversals.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.hr.ruleengine.controls.DecisionTable;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.coordination.HRRuleConfigBean;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.coordination.CoordStrategyService;
import kd.hr.hrcs.bussiness.service.coordination.RuleSchService;
import kd.hr.hrcs.common.constants.coordination.CoordStrategyConstants;
import kd.hr.hrcs.common.constants.coordination.RuleSchConstants;

/**
 * 协作处理策略表单编辑页面插件
 */
public final class CoordStrategyFormPlugin extends HRDataBaseEdit implements RuleSchConstants, HyperLinkClickListener,
        CoordStrategyConstants
{

    /**
     * Records the AUDIT_EXT_TAG value that auditsyn reads before it decides whether to audit.
     */
    private static final Log LOGGER = LogFactory.getLog(CoordStrategyFormPlugin.class);

    /**
     * Subscribes this plugin to item clicks on the rule toolbar and to hyperlink clicks in the
     * setvalueruleentry grid. Without this, itemClick and hyperLinkClick below would never be
     * called.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar control = (Toolbar) this.getView().getControl("ruletoolbar");
        control.addItemClickListener(this);
        EntryGrid entryGrid = (EntryGrid) this.getControl("setvalueruleentry");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // initObjAndScene must run first, because it fills "scene" from the business object before
        // the next lines read the scene id for the filter map.
        initObjAndScene(this.getView());
        DynamicObject scene = (DynamicObject) this.getView().getModel().getValue("scene");
        RuleSchService.refreshFilterMap(this.getView(), scene.getLong("id"), false);
    }

    @Override
    public void afterCopyData(EventObject e) {
        // For a copied bill, the source's policy is loaded into the view first. The "policy" field
        // is then cleared, so the copy keeps the rules on screen but no longer references the
        // source's policy object.
        super.afterCopyData(e);
        initObjAndScene(this.getView());
        DynamicObject scene = (DynamicObject) this.getView().getModel().getValue("scene");
        RuleSchService.refreshFilterMap(this.getView(), scene.getLong("id"), false);
        String policyType = (String) getModel().getValue("rulepolicytype");
        DynamicObject policy = (DynamicObject) getModel().getValue("policy");
        // Only "decision_table" selects the table path here. Any other value, including empty,
        // loads the rule entry.
        if ("decision_table".equals(policyType)) {
            RuleSchService.initDecisionTable(policy, getView());
        } else {
            this.loadRuleEntry();
        }
        this.getModel().setValue("policy", null);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        initObjAndScene(this.getView());
        DynamicObject scene = (DynamicObject) this.getView().getModel().getValue("scene");
        RuleSchService.refreshFilterMap(this.getView(), scene.getLong("id"), false);
        String policyType = (String) getModel().getValue("rulepolicytype");
        // Here the test is on "decision_set", so an empty or any other policy type goes to the
        // decision table path.
        if ("decision_set".equals(policyType)) {
            this.loadRuleEntry();
        } else {
            DynamicObject policy = (DynamicObject) getModel().getValue("policy");
            RuleSchService.initDecisionTable(policy, getView());
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String policyType = (String) this.getModel().getValue("rulepolicytype");
        // Exactly one of the two panels is shown: flexpanelap6 for a decision table, ruleadvconap
        // for every other policy type.
        if ("decision_table".equals(policyType)) {
            this.getView().setVisible(true, "flexpanelap6");
            this.getView().setVisible(false, "ruleadvconap");
        } else {
            this.getView().setVisible(false, "flexpanelap6");
            this.getView().setVisible(true, "ruleadvconap");
        }

        BillOperationStatus billStatus = ((BaseShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        // Submitted or audited bills are marked "view" in the page cache. afterDoOperation sets it
        // after a successful submit or audit and removes it after an unsubmit or unaudit.
        if (BillOperationStatus.SUBMIT.equals(billStatus) || BillOperationStatus.AUDIT.equals(billStatus)) {
            this.getView().getPageCache().put("pageStatus", "view");
        }
        // Publishes the entity id and permission item as custom params of this form. getParaMap
        // later merges its own entries into the same custom param map.
        this.getView().getFormShowParameter().setCustomParam("entityNum", this.getView().getEntityId());
        this.getView().getFormShowParameter().setCustomParam("permItemId",
                this.getView().getFormShowParameter().getPermissionItemId());
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int row = evt.getRowIndex();
        // Only the rulenumber column reacts. The clicked row index is passed on, so getRule can
        // pick the existing rule of that row.
        if (HRStringUtils.equals(fieldName, "rulenumber")) {
            showRuleDesignPage(row);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey.equals("baraddrule")) {
            // baraddrule opens the design page with no row. When getRule returns no rule,
            // getParaMap adds the default result JSON instead.
            showRuleDesignPage(null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // 提交二次确认
        if ("submitconfirm".equals(operateKey)) {
            // An auto-executing strategy cancels this operation and shows a Yes/No confirm under
            // callback id "submit", and confirmCallBack runs submit only on Yes. Otherwise submit
            // is invoked at once and submitconfirm is left to continue.
            if (CoordStrategyService.hasAutoExecute(getView(), this.getModel().getDataEntity(true))) {
                this.getView().showConfirm(
                        ResManager.loadKDString("协作处理策略设置为“自动处理”的前提，是需要已经在人工确认的方式下执行过一段时间稳定无误后方可启用，请务必确认相关协作规则稳定可靠，是否继续？",
                                "CoordStrategyFormPlugin_1", "hrmp-hrcs-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("submit"));
                args.setCancel(true);
            } else {
                // 非自动执行方式，提交
                this.getView().invokeOperation("submit");
            }
        } else if ("auditsyn".equals(operateKey)) {
            // When AUDIT_EXT_TAG is present, no audit runs here. In both cases auditsyn is
            // cancelled afterwards, so it only triggers the audit and the sync.
            String auditExtTag = (String) this.getView().getFormShowParameter().getCustomParam("AUDIT_EXT_TAG");
            LOGGER.info("RuleSchAuditOp_auditExtTag:{}", auditExtTag);
            if (HRStringUtils.isEmpty(auditExtTag)) {
                OperationResult operationResult = this.getView().invokeOperation("audit");
                // Config is synced only after a successful audit; a failed audit leaves the
                // application config untouched.
                if (operationResult.isSuccess()) {
                    // 审核成功后同步应用配置
                    CoordStrategyService.synAppCfg(this.getView(),
                            Lists.newArrayList(this.getModel().getDataEntity(true)));
                }
            }
            args.setCancel(true);
        } else if ("save".equals(operateKey) || ("submit".equals(operateKey))) {
            // A failed validation cancels save or submit and returns before the decision table is
            // read, so tablehead and tablebody keep their previous values.
            if (!RuleSchService.validateRule(getView())) {
                args.setCancel(true);
                return;
            }
            // Runs for both policy types. It copies the control's current head and body into the
            // model, so the saved or submitted data carries what the table shows.
            DecisionTable decisionTable = RuleSchService.getDecisionTable(getView());
            this.getModel().setValue("tablehead", decisionTable.getTableHead());
            this.getModel().setValue("tablebody", decisionTable.getTableBody());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After a successful submit or audit, the table switches to VIEW and the bill and each
        // rule entry row are marked not business-changed, so the state just stored is not reported
        // as pending edits.
        if (("submit".equals(operateKey) || "audit".equals(operateKey))
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 提交或审核,设置决策表组件状态为查看
            this.setDecisionStatus(OperationStatus.VIEW);
            this.getView().getPageCache().put("pageStatus", "view");
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            dataEntity.getDataEntityState().setBizChanged(false);
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("setvalueruleentry");
            for (DynamicObject dynamicObject : entryEntity) {
                dynamicObject.getDataEntityState().setBizChanged(false);
            }
        } else if (("unsubmit".equals(operateKey) || "unaudit".equals(operateKey))
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 取消提交或弃审,设置决策表组件状态为编辑
            this.setDecisionStatus(OperationStatus.EDIT);
            // After a successful unsubmit or unaudit, the table becomes editable again and the
            // view marker is dropped.
            this.getView().getPageCache().remove("pageStatus");
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        if ("rulepolicytype".equals(fieldKey)) {
            // Only the first entry of the change set is read. The switch between policy types is
            // handed entirely to RuleSchService.
            String newPolicyType = (String) e.getChangeSet()[0].getNewValue();
            RuleSchService.properChangedByPolicyType(getView(), newPolicyType);
        } else if ("ruledate".equals(fieldKey)) {
            // ruledate works as a one-shot picker. A Date is formatted with the pattern cached
            // under "ruleDateFormat" and pushed into the decision table, then the field is reset
            // to null. If that reset raises another change event, the null check ends it.
            Object newDate = e.getChangeSet()[0].getNewValue();
            if (null == newDate) {
                return;
            }
            if (newDate instanceof Date) {
                String dateFormat = getView().getPageCache().get("ruleDateFormat");
                String date = HRDateTimeUtils.format((Date) newDate, dateFormat);
                DecisionTable decisionTable = RuleSchService.getDecisionTable(this.getView());
                decisionTable.setDate(date);
            }
            getModel().setValue("ruledate", null);
        } else if ("ctrlstrategy".equals(fieldKey)) {
            // 控制方式变更，刷新业务对象范围过滤
            DynamicObject scene = (DynamicObject) this.getView().getModel().getValue("scene");
            // Changing ctrlstrategy rebuilds the filter map for the current scene without touching
            // the rules.
            RuleSchService.refreshFilterMap(this.getView(), scene.getLong("id"), false);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The "submit" confirm runs submit only on Yes. For "rulepolicytype" the result is passed
        // on whatever the answer was.
        if ("submit".equals(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 提交
            this.getView().invokeOperation("submit");
        } else if ("rulepolicytype".equals(messageBoxClosedEvent.getCallBackId())) {
            RuleSchService.confirmCallBackByPolicyType(this.getView(), messageBoxClosedEvent.getResult());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only the rule design page's close, registered in showRuleDesignPage under this action
        // id, is handled. Its return data, possibly null if the page returns none, is applied to
        // the entry by RuleSchService.
        if ("setvalueruleentry".equals(actionId)) {
            RuleSchService.closeCallBack(this.getView(), "setvalueruleentry", returnData);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the biz-changed flag of filtercondition and filterresult on every rule entry row,
        // addressed by property ordinal, so edits to only those fields do not count as unsaved
        // changes. Flags on other fields stay as they are.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 过滤条件和过滤结果字段不计为业务变更
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("setvalueruleentry");
        DynamicObjectType entryType = entryEntity.getDynamicObjectType();
        for (DynamicObject dynamicObject : entryEntity) {
            dynamicObject.getDataEntityState().setBizChanged(entryType.getProperty("filtercondition").getOrdinal(),
                    false);
            dynamicObject.getDataEntityState().setBizChanged(entryType.getProperty("filterresult").getOrdinal(), false);
        }
    }

    /**
     * Sets the decision table control's page state to the enum name, VIEW or EDIT.
     */
    private void setDecisionStatus(OperationStatus status) {
        DecisionTable decisionTable = RuleSchService.getDecisionTable(this.getView());
        decisionTable.setPageState(status.name());
    }

    private void loadRuleEntry() {
        DynamicObject policy = (DynamicObject) getModel().getValue("policy");
        RuleSchService.initRuleEntry(getView(), "setvalueruleentry", policy);
    }

    /**
     * Opens hrcs_ruledesignconfig modally with the parameters from getParaMap. A null row means a
     * new rule.
     */
    private void showRuleDesignPage(Integer row) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(
                ResManager.loadKDString("规则设置", "CoordRuleSchEdit_0", "hrmp-hrcs-formplugin", new Object[] {}));
        Map<String, Object> paraMap = getParaMap(row);
        formShowParameter.setCustomParams(paraMap);
        formShowParameter.setFormId("hrcs_ruledesignconfig");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "setvalueruleentry"));
        OperationStatus status;
        BillOperationStatus billStatus = ((BaseShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        // The design page is editable only while this bill is ADDNEW or EDIT. Any other status,
        // for example SUBMIT or AUDIT, opens it read-only.
        if (BillOperationStatus.ADDNEW.equals(billStatus) || BillOperationStatus.EDIT.equals(billStatus)) {
            status = OperationStatus.EDIT;
        } else {
            status = OperationStatus.VIEW;
        }
        formShowParameter.setStatus(status);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Collects the design page parameters: scene id, the row's rule, entry key, virField "false",
     * strategy param keys for the scene and the cached filterMap.
     */
    private Map<String, Object> getParaMap(Integer row) {
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(16);
        Long sceneId = RuleSchService.getSceneId(this.getView());
        param.put("sceneId", sceneId);
        HRRuleConfigBean rule = RuleSchService.getRule(this.getView(), "setvalueruleentry", row);
        param.put("hrRule", rule);
        param.put("entryKey", "setvalueruleentry");
        param.put("virField", Boolean.FALSE.toString());
        // With no rule for the row, a default result JSON is passed, built from the label
        // "协作处理策略", the key coordstrategy and the type string.
        if (rule == null) {
            // 协作处理策略
            String defaultResultsJson = RuleSchService.buildDefaultResultsJson(
                    ResManager.loadKDString("协作处理策略", "CoordStrategyFormPlugin_0", "hrmp-hrcs-formplugin"), "coordstrategy",
                    "string");
            param.put("defaultresultjson", defaultResultsJson);
        }
        String paramKeys = RuleSchService.getParamKeys(this.getView(), sceneId);
        param.put("strategyParamKey", paramKeys);
        param.put("filterMap", this.getView().getPageCache().get("filterMap"));
        // The same entries are also merged into this form's own custom params, replacing equal
        // keys there. The returned map is the one set on the dialog.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.putAll(param);
        return param;
    }

    private void initObjAndScene(IFormView view) {
        DynamicObject bizObj = (DynamicObject) view.getModel().getValue("coordbizobject");
        // The model value wins. Only when it is empty is the business object looked up from the
        // coordbizobject show-form param. An empty param returns early, leaving "scene" unset.
        if (bizObj == null) {
            String bizObjectType = RuleSchService.getShowFormParam(view, "coordbizobject");
            if (StringUtils.isEmpty(bizObjectType)) {
                return;
            }
            bizObj = RuleSchService.getBizObj(bizObjectType);
            view.getModel().setValue("coordbizobject", bizObj);
            // Re-reads the value from the model after setValue, so the instance held by the model
            // is the one whose policyscene is used.
            bizObj = (DynamicObject) view.getModel().getValue("coordbizobject");
        }
        view.getModel().setValue("scene", bizObj.get("policyscene"));
    }

}
