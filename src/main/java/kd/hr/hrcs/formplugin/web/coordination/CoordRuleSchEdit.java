/*
 * Drives the edit page of a coordination rule scheme. It has a base-info section saved by the
 * standard save, and a rule section edited per field picked in the field tree: a decision table, a
 * default result, and the set-value and keep-old-value rule entries. Toolbar, button and grid
 * events go to itemClick, click and hyperLinkClick. These either open the modal rule design form,
 * whose close callback hands results to RuleSchService.closeCallBack keyed by entry name, or
 * invoke operations. beforeDoOperation does most custom operations itself and then cancels the
 * standard run. Page-cache flags such as ADDNEW, MODIFY_TAG and BASE_MODIFY_TAG carry state
 * between events, so the order in which they are set and read matters.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.hr.ruleengine.controls.DecisionTable;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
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
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.model.coordination.HRRuleConfigBean;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.coordination.RuleSchService;
import kd.hr.hrcs.common.constants.coordination.RuleSchConstants;

/**
 * 协作规则方案编辑页
 */
public final class CoordRuleSchEdit extends HRDataBaseEdit implements RuleSchConstants, HyperLinkClickListener {

    private static final Log LOGGER = LogFactory.getLog(CoordRuleSchEdit.class);

    @Override
    public void registerListener(EventObject e) {
        // Every toolbar, the guide button and both rule grids route their events into the shared
        // itemClick, click and hyperLinkClick handlers below. A new control must be registered
        // here before those handlers can see it.
        super.registerListener(e);
        Toolbar control = (Toolbar) this.getView().getControl("ruletoolbar");
        control.addItemClickListener(this);
        Toolbar oldControl = (Toolbar)this.getView().getControl("oldruletoolbar");
        oldControl.addItemClickListener(this);
        Toolbar baseToolBar = (Toolbar) this.getView().getControl("basetoolbar");
        baseToolBar.addItemClickListener(this);

        Toolbar ruleFlexToolBar = (Toolbar) this.getView().getControl("ruleflextoolbar");
        ruleFlexToolBar.addItemClickListener(this);

        Button button = (Button) this.getView().getControl("opguide");
        button.addClickListener(this);

        //加入表格事件注册
        EntryGrid entryGrid = this.getControl("setvalueruleentry");
        entryGrid.addItemClickListener(this);
        entryGrid.addClickListener(this);
        entryGrid.addHyperClickListener(this);

        EntryGrid oldEntryGrid = this.getControl("useoldruleentry");
        oldEntryGrid.addItemClickListener(this);
        oldEntryGrid.addClickListener(this);
        oldEntryGrid.addHyperClickListener(this);

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The cast assumes the page was opened with a BillShowParameter, which is what carries the
        // bill status.
        BillOperationStatus status = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        // 新增时隐藏规则信息页签，否则隐藏基础信息保存按钮并锁定基础信息
        if (BillOperationStatus.ADDNEW.equals(status)) {
            this.getView().setVisible(false, "flexpanelap3");
            this.getPageCache().put(BillOperationStatus.ADDNEW.name(), Boolean.TRUE.toString());
        } else {
            this.getView().setVisible(false, "basesave");
            this.getView().setEnable(Boolean.FALSE, "baseinfodata");
        }
        // Puts the entity number and the permission item id onto this form's own show parameter as
        // custom params, so later readers of those params can find them.
        this.getView().getFormShowParameter().setCustomParam("entityNum", this.getView().getEntityId());
        this.getView().getFormShowParameter().setCustomParam("permItemId", this.getView().getFormShowParameter().getPermissionItemId());
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // The loading mask stays up until hideLoading is called. beforeDoOperation calls it on
        // both the failure and completion paths of saveruleclick, and at the end of cancel.
        if ("rulesave".equals(evt.getItemKey())) {
            this.getView().showLoading(new LocaleString(""));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The add items pass a null row, which asks the design page for a new rule in the named
        // entry. rulecancel asks for confirmation only when RuleSchService.isChange reports edits.
        // Both paths end in the cancel operation that beforeDoOperation handles.
        switch (itemKey) {
            case "baraddrule":
                showRuleDesignPage("setvalueruleentry", null);
                break;
            case "oldbaraddrule":
                showRuleDesignPage("useoldruleentry", null);
                break;
            case "rulecancel":
                if (RuleSchService.isChange(this.getView())) {
                    // The GIVE_UP callback id is matched in confirmCallBack, which repeats the
                    // loading-plus-cancel sequence only when the user answers Yes.
                    this.getView().showConfirm(ResManager.loadKDString("是否放弃修改？", "CoordRuleSchEdit_5", "hrmp-hrcs-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("GIVE_UP", this));
                } else {
                    this.getView().showLoading(new LocaleString(""));
                    this.getView().invokeOperation("cancel");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Grid clicks registered in registerListener also arrive here. Only the opguide button is
        // acted on; everything else is left to the superclass.
        if (source.getKey().equals("opguide")) {
            showOpGuide();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // A hyperlink in the rulenumber column belongs to setvalueruleentry, and one in
        // oldrulenumber belongs to useoldruleentry. For example, clicking oldrulenumber in row 2
        // calls showRuleDesignPage("useoldruleentry", 2) to edit that row's rule.
        String fieldName = evt.getFieldName();
        int row = evt.getRowIndex();
        if (HRStringUtils.equals(fieldName, "rulenumber")) {
            showRuleDesignPage("setvalueruleentry", row);
        } else if (HRStringUtils.equals(fieldName, "oldrulenumber")){
            showRuleDesignPage("useoldruleentry", row);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            // ruledate works as a one-shot date picker. The chosen date is formatted with the
            // cached ruleDateFormat pattern and pushed to both the decision table and the default
            // result control, then the field is cleared. If clearing it runs this handler again,
            // the null check returns early.
            case "ruledate": {
                Object newDate = event.getChangeSet()[0].getNewValue();
                if (null == newDate) {
                    return;
                }
                if (newDate instanceof Date) {
                    String dateFormat = this.getView().getPageCache().get("ruleDateFormat");
                    String date = HRDateTimeUtils.format((Date) newDate, dateFormat);
                    DecisionTable decisionTable = RuleSchService.getDecisionTable(this.getView());
                    decisionTable.setDate(date);
                    DefaultResult control = this.getControl("defaultresult");
                    control.setDate(date);
                }
                getModel().setValue("ruledate", null);
                break;
            }
            // The advanced condition panel is shown only while useoldtype equals "1", and hidden
            // for any other value, including null.
            case "useoldtype": {
                Object newVal = event.getChangeSet()[0].getNewValue();
                getView().setVisible("1".equals(newVal), new String[]{"useoldadvconap"});
                break;
            }
            // Turning keep-old on with no type chosen defaults useoldtype to "1". Through the
            // useoldtype branch, that default also reveals the advanced condition panel.
            case "isuseold": {
                boolean newVal = (Boolean) event.getChangeSet()[0].getNewValue();
                if(getModel().getValue("useoldtype") == null && newVal == true){
                    getModel().setValue("useoldtype", "1");
                }
                getView().setVisible(newVal, new String[]{"useoldcontainer"});
                break;
            }
            // On the first enable with no policy type, initPolicyType is cached before
            // rulepolicytype is set to decision_set. The flag is therefore already present when
            // the rulepolicytype branch and RuleSchService.properChangedByPolicyType run for that
            // change.
            case "isuserule": {
                boolean newVal = (Boolean) event.getChangeSet()[0].getNewValue();
                if (getModel().getValue("rulepolicytype") == null && newVal == true){
                    this.getPageCache().put("initPolicyType", Boolean.TRUE.toString());
                    getModel().setValue("rulepolicytype", "decision_set");
                }
                getView().setVisible(newVal, new String[]{"rulecontainer"});
                break;
            }
            case "isusedefvalue": {
                boolean newVal = (Boolean)event.getChangeSet()[0].getNewValue();
                getView().setVisible(newVal, new String[]{"defvaluecontainer"});
                break;
            }
            // Rebuilds the default result control's filter map from the selected scene's id. This
            // assumes the scene field is filled, because getLong is called on it directly.
            case "ctrlstrategy":
                DefaultResult defaultResult = (DefaultResult) this.getView().getControl("defaultresult");
                DynamicObject scene = (DynamicObject) this.getView().getModel().getValue("scene");
                Map<String, String> filterMap = RuleSchService.refreshFilterMap(this.getView(), scene.getLong("id"), true);
                defaultResult.setFilterMap(filterMap);
                break;
            case "rulepolicytype":
                // Policy-type handling is delegated to the service. A confirmation it raises under
                // the callback id rulepolicytype is answered through confirmCallBack.
                String newPolicyType= (String) event.getChangeSet()[0].getNewValue();
                RuleSchService.properChangedByPolicyType(this.getView(),newPolicyType);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Confirmations are told apart by callback id. Each id must match the one given when the
        // dialog was shown (rulepolicytype, submit, GIVE_UP).
        if ("rulepolicytype".equals(messageBoxClosedEvent.getCallBackId())) {
            RuleSchService.confirmCallBackByPolicyType(this.getView(),messageBoxClosedEvent.getResult());
        } else if ("submit".equals(messageBoxClosedEvent.getCallBackId())) { // 规则提交流程确认后回调
            // This follows the submitrule prompt about required fields lacking rules. The original
            // operation was already cancelled, so submit runs only on Yes.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().invokeOperation("submit");
            }
        } else if ("GIVE_UP".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().showLoading(new LocaleString(""));
                this.getView().invokeOperation("cancel");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // The action id is the entry key that showRuleDesignPage passed to CloseCallBack. The
        // returned rule is therefore applied to the same entry the design page was opened for.
        if("setvalueruleentry".equals(actionId)){ //规则设置页面关闭时回调
            RuleSchService.closeCallBack(this.getView(),"setvalueruleentry",returnData);
        }else if("useoldruleentry".equals(actionId)){ //规则设置页面关闭时回调
            RuleSchService.closeCallBack(this.getView(),"useoldruleentry",returnData);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("saveruleclick".equals(operateKey)) {
            // Each validator has already shown its own notification, so only the loading mask
            // needs closing here.
            if (!validateSaveRule()) {
                this.getView().hideLoading();
                return;
            }
            // The focused tree node's id, text and data are stored as id, name and number. They
            // are serialised into the CACHE_CURRENT_NODE option that the saverule operation
            // receives.
            TreeView treeView = this.getControl("fieldtreeview");
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            Map<String, String> treeNodeMap = Maps.newHashMapWithExpectedSize(focusNode.size());
            treeNodeMap.put("id", (String) focusNode.get("id"));
            treeNodeMap.put("name", (String) focusNode.get("text"));
            treeNodeMap.put("number", (String) focusNode.get("data"));
            // The default result JSON and the decision table's head and body live in controls.
            // They are copied into model fields first, because saverule receives only the data
            // entity.
            DefaultResult defaultResult = this.getControl("defaultresult");
            getModel().setValue("defaultresultjson", defaultResult.getValue());
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("CACHE_CURRENT_NODE", SerializationUtils.toJsonString(treeNodeMap));
            DecisionTable decisionTable = RuleSchService.getDecisionTable(this.getView());
            getModel().setValue("tablehead", decisionTable.getTableHead());
            getModel().setValue("tablebody", decisionTable.getTableBody());
            // saverule runs on the whole data entity (getDataEntity(true)) through
            // OperationServiceHelper, not as the page's own operation. That is why the page
            // operation is cancelled afterwards.
            OperationResult operationResultSaveRule = OperationServiceHelper.executeOperate("saverule", this.getView().getEntityId(), new DynamicObject[]{this.getModel().getDataEntity(true)}, operateOption);
            if (operationResultSaveRule.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "CoordRuleSchEdit_1",
                        "hrmp-hrcs-formplugin",
                        new Object[0]));

                //重新显示选中节点
                RuleSchService.intRuleFlex(this.getView(), treeView.getTreeState().getFocusNodeId(), (Long)getModel().getValue("id"));

                RuleSchService.resetBizChanged(getView());

            } else {
                this.getView().showErrorNotification(operationResultSaveRule.getMessage());
            }
            this.getView().hideLoading();
            args.setCancel(true);
        } else if ("cancel".equals(operateKey)) {
            // Cancel discards rule edits without saving. It reloads the rule area for the focused
            // field from the stored scheme id and resets change tracking, then cancels the
            // standard operation.
            TreeView treeView = this.getControl("fieldtreeview");

            Long id = (Long)getModel().getValue("id");
            RuleSchService.intRuleFlex(this.getView(), treeView.getTreeState().getFocusNodeId(), id);

            RuleSchService.resetBizChanged(getView());

            this.getView().hideLoading();
            args.setCancel(true);

        } else if ("rulemodify".equals(operateKey)) {// 规则内容修改
            this.getView().setVisible(false, "rulemodify");
            this.getView().setVisible(true, "rulesave", "rulecancel", "ruletoolbar", "oldruletoolbar");
            this.getView().setEnable(true, "ruleinfo");
            this.setResultStatus(OperationStatus.EDIT);
            this.setDecisionStatus(OperationStatus.EDIT);
            this.getPageCache().put("MODIFY_TAG", Boolean.TRUE.toString());
            args.setCancel(true);
        } else if ("basemodify".equals(operateKey)) {// 基础信息修改
            this.getView().setVisible(false, "basemodify");
            this.getView().setVisible(true, "basesave", "basecancel");
            this.getView().setEnable(true, "baseinfodata");
            this.getPageCache().put("BASE_MODIFY_TAG", Boolean.TRUE.toString());
            args.setCancel(true);
        } else if ("basecancel".equals(operateKey)) {// 基础信息取消
            // Only createorg, number, name, ctrlstrategy and description are restored from the
            // stored scheme; other edited base fields keep their current values. Restoring
            // ctrlstrategy can also run its propertyChanged branch.
            Long id = (Long) this.getModel().getValue("id");
            DynamicObject ruleSch = RuleSchService.getRuleSch(id);
            this.getModel().setValue("createorg", ruleSch.get("createorg"));
            this.getModel().setValue("number", ruleSch.get("number"));
            this.getModel().setValue("name", ruleSch.get("name"));
            this.getModel().setValue("ctrlstrategy", ruleSch.get("ctrlstrategy"));
            this.getModel().setValue("description", ruleSch.get("description"));
            this.getView().setVisible(false, new String[]{"basesave", "basecancel"});
            this.getView().setVisible(true, new String[]{"basemodify"});
            this.getView().setEnable(false, "baseinfodata");
            this.getPageCache().put("BASE_MODIFY_TAG", Boolean.FALSE.toString());
            args.setCancel(true);
        } else if ("submitrule".equals(operateKey)) { // 提交流程前校验
            // Submission is refused while either modify tag is "true" or the service reports
            // unsaved changes. The check is a string comparison, so an absent tag counts as not
            // modified.
            String baseModifyTag = this.getPageCache().get("BASE_MODIFY_TAG");
            String ruleModifyTag = this.getPageCache().get("MODIFY_TAG");
            if (Boolean.TRUE.toString().equals(baseModifyTag) || Boolean.TRUE.toString().equals(ruleModifyTag) || RuleSchService.isChange(this.getView())) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString(
                                "页面没有保存，不能进行提交操作。",
                                "CoordRuleSchEdit_2",
                                "hrmp-hrcs-formplugin",
                                new Object[0]));
                return;
            }
            // 校验是否存在未配置规则的必填字段
            Long id = (Long) this.getModel().getValue("id");
            // The scheme id is wrapped in a one-element list. A non-empty result means some
            // required fields have no rule. The user must then confirm, and the current operation
            // is cancelled so that submit only runs from confirmCallBack.
            Set<String> submitMsgSet = RuleSchService.getSubmitMsgSet(Lists.newArrayList(id));
            if (!submitMsgSet.isEmpty()) {
            	//存在必填字段未配置规则，若未配置完整会导致协作处理时字段值为空，需要人工填充，若协作处理策略为自动处理则会导致协作失败。是否继续
            	String confirmMsg = ResManager.loadKDString("存在必填字段未配置规则，若配置不完整会导致协作处理时字段值为空，需要人工填充，若协作处理策略为自动处理则会导致协作失败。是否继续？", "CoordRuleSchListPlugin_0", "hrmp-hrcs-formplugin", new Object[0]); 
                this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, ConfirmTypes.Save, new ConfirmCallBackListener("submit"));
                args.setCancel(true);
            } else {
                this.getView().invokeOperation("submit");
            }
        }
    }

    /**
     * 操作后事件
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Reacts only to a successful standard save, which is the base-info save. The rule-section
        // operations are cancelled in beforeDoOperation and never reach this point.
        if ("save".equals(afterDoOperationEventArgs.getOperateKey())) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) { //基础信息保存后，设置界面为查看，调出分录
                String isAddNew = this.getPageCache().get(BillOperationStatus.ADDNEW.name());
                // On the first save of a new scheme, the rule tab hidden in beforeBindData is
                // revealed. Later saves instead return the base section to view mode and reset
                // BASE_MODIFY_TAG.
                if (Boolean.TRUE.toString().equals(isAddNew)) {
                    this.getView().setVisible(true, "flexpanelap3");
                    this.getView().setVisible(false, "basesave");
                    this.getView().setEnable(Boolean.FALSE, "baseinfodata");
                } else {
                    this.getView().setVisible(false, new String[]{
                            "basesave", "basecancel"
                    });
                    this.getView().setVisible(true, new String[]{
                            "basemodify"
                    });
                    this.getView().setEnable(Boolean.FALSE, "baseinfodata");
                    this.getPageCache().put("BASE_MODIFY_TAG", Boolean.FALSE.toString());
                }

                // Clearing ADDNEW means every later save takes the view-mode branch above.
                this.getPageCache().put(BillOperationStatus.ADDNEW.name(), null);

                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                // When the page was opened with copyId, the source scheme's rules are copied into
                // the newly saved one by the rulecopy operation. The param is then nulled and the
                // show parameter re-cached so a later save does not copy again. Finally the rule
                // area is reloaded for the focused field.
                Object copyId = formShowParameter.getCustomParam("copyId");
                if (copyId != null) {
                    copyRule((Long) copyId);
                    formShowParameter.setCustomParam("copyId", null);
                    this.getView().cacheFormShowParameter();
                    TreeView treeView = this.getControl("fieldtreeview");
                    Long id = (Long)getModel().getValue("id");
                    RuleSchService.intRuleFlex(this.getView(), treeView.getTreeState().getFocusNodeId(), id);
                    RuleSchService.resetBizChanged(getView());
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the biz-changed flags of the filter condition and result columns in both rule
        // entries, so that changes limited to these columns are not counted as modifications of
        // the data when the page closes.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("setvalueruleentry");
        DynamicObjectType entryType = entryEntity.getDynamicObjectType();
        for (DynamicObject dynamicObject : entryEntity) {
            dynamicObject.getDataEntityState().setBizChanged(entryType.getProperty("filtercondition").getOrdinal(), false);
            dynamicObject.getDataEntityState().setBizChanged(entryType.getProperty("filterresult").getOrdinal(), false);
        }
        DynamicObjectCollection oldEntryEntity = dataEntity.getDynamicObjectCollection("useoldruleentry");
        DynamicObjectType oldEntryType = oldEntryEntity.getDynamicObjectType();
        for (DynamicObject dynamicObject : oldEntryEntity) {
            dynamicObject.getDataEntityState().setBizChanged(oldEntryType.getProperty("oldfiltercondition").getOrdinal(), false);
            dynamicObject.getDataEntityState().setBizChanged(oldEntryType.getProperty("oldfilterresult").getOrdinal(), false);
        }
    }

    /**
     * All three validations run before the results are combined, so every failing one shows its
     * notification in a single pass. The focused tree node must also resolve to a field; with no
     * node focused there is none.
     */
    private boolean validateSaveRule() {
        boolean isDefaultResultValid = validateDefaultResult();
        boolean isRuleValid = RuleSchService.validateRule(this.getView());
        boolean isOldRuleValid = validateOldRule();
        TreeView treeView = this.getControl("fieldtreeview");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        DynamicObject field = focusNodeId == null ? null : RuleSchService.getField(Long.parseLong(focusNodeId), this.getView());
        return isDefaultResultValid && isRuleValid && isOldRuleValid && field != null;
    }

    private boolean validateDefaultResult() {
        // The default result is validated only when isusedefvalue is on; its messages are joined
        // with newlines into one notification.
        boolean isUseDef = (boolean)this.getModel().getValue("isusedefvalue");
        if (isUseDef) {
            DefaultResult defaultResult = (DefaultResult)this.getView().getControl("defaultresult");
            RuleValidateInfo validate = defaultResult.validate();
            if(!validate.isSuccess()){
                this.getView().showErrorNotification(String.join("\n", validate.getMsgList()));
                return false;
            }
        }
        return true;
    }

    private boolean validateOldRule() {
        boolean isUseOld = (boolean)this.getModel().getValue("isuseold");
        String useOldType= (String)this.getModel().getValue("useoldtype");
        // Keep-old with type "1" needs at least one row in useoldruleentry. Other types, or
        // keep-old switched off, pass without checks.
        if (isUseOld && HRStringUtils.equals("1", useOldType)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("useoldruleentry");
            if (entryEntity.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请对已有档案保持原值设置应用规则。",
                        "CoordRuleSchEdit_4",
                        "hrmp-hrcs-formplugin",
                        new Object[0]));
                return false;
            }
        }
        return true;
    }


    /**
     * 复制规则
     *
     * @param copyId 复制的规则id
     */
    private void copyRule(Long copyId) {
        // The source scheme id travels to the rulecopy operation as the copyId option variable. A
        // failure is only shown as a notification; afterDoOperation still reloads the rule area.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("copyId", copyId.toString());
        OperationResult operationResult = OperationServiceHelper.executeOperate("rulecopy", this.getView().getEntityId(),
                new DynamicObject[]{this.getModel().getDataEntity(true)},
                operateOption);
        if (!operationResult.isSuccess()) {
            this.getView().showErrorNotification(operationResult.getMessage());
        }
    }

    /**
     * 设置默认返回前端控件状态
     *
     * @param status 前端控件状态
     */
    private void setResultStatus(OperationStatus status) {
        // The control state is passed as the enum name, e.g. "EDIT".
        DefaultResult defaultResult = (DefaultResult)this.getView().getControl("defaultresult");
        defaultResult.setPageState(status.name());
    }

    private void setDecisionStatus(OperationStatus status) {
        // Same as setResultStatus, but for the decision table located through RuleSchService.
        DecisionTable decisionTable = RuleSchService.getDecisionTable(this.getView());
        decisionTable.setPageState(status.name());
    }

    private void showRuleDesignPage(String entryKey, Integer row) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("规则设置", "CoordRuleSchEdit_0", "hrmp-hrcs-formplugin", new Object[0]));
        //设置入参
        Map<String, Object> paraMap = getParaMap(entryKey, row);
        // A null map means the focused tree node does not resolve to a field, so no design page is
        // opened.
        if (paraMap == null) {
            return;
        }
        formShowParameter.setCustomParams(paraMap);
        formShowParameter.setFormId("hrcs_ruledesignconfig");

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The entry key doubles as the close-callback action id, which closedCallBack uses to
        // route the returned rule.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, entryKey));
        //设置页面状态，有规则内容且未处于修改状态则查看，否则编辑
        boolean hasContent = Boolean.TRUE.toString().equals(this.getPageCache().get("hasRuleContent"));
        boolean isModify = Boolean.TRUE.toString().equals(this.getPageCache().get("MODIFY_TAG"));
        OperationStatus status = hasContent && !isModify ? OperationStatus.VIEW : OperationStatus.EDIT;
        formShowParameter.setStatus(status);
        this.getView().showForm(formShowParameter);
    }

    private Map<String, Object> getParaMap(String entryKey, Integer row) {
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(16);
        // The scene id and rule are looked up before the field check, so the service is queried
        // even when null is returned.
        param.put("sceneId", RuleSchService.getSceneId(getView()));
        HRRuleConfigBean rule = RuleSchService.getRule(getView(), entryKey, row);
        param.put("hrRule", rule);
        TreeView treeView = this.getView().getControl("fieldtreeview");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        DynamicObject field = focusNodeId == null ? null : RuleSchService.getField(Long.parseLong(focusNodeId), this.getView());
        if (field == null) {
            return null;
        }
        boolean isFieldGroup = field.getBoolean("isfieldgroup");
        param.put("virField", Boolean.toString(isFieldGroup));
        param.put("paramKey", field.getString("fieldalias"));
        param.put("entryKey", entryKey);
        param.put("filterMap", this.getView().getPageCache().get("filterMap"));
        // A target filter map is only looked up for plain fields, not field groups, and is added
        // only when the service returns one.
        if (!isFieldGroup) { // 非字段集
            Map<String, String> targetFilterMap = RuleSchService.getTargetFilterMap(field);
            if (targetFilterMap != null) {
                param.put("targetFilterMap", SerializationUtils.toJsonString(targetFilterMap));
            }
        }

        //直接赋默认值
        if (rule == null) {
            if (!isFieldGroup && entryKey.equals("setvalueruleentry")) {
                String defaultResultsJson = RuleSchService.buildDefaultResultsJson(field);
                param.put("defaultresultjson", defaultResultsJson );
            }
            if (entryKey.equals("useoldruleentry")) {
                String defaultResultsJson = RuleSchService.buildDefaultResultsJson(ResManager.loadKDString("是否保留原值", "CoordRuleSchEdit_8", "hrmp-hrcs-formplugin", new Object[0]), "iskeepoldvalue", "boolean");
                param.put("defaultresultjson", defaultResultsJson );
            }
        }
        
        // The parameters are also merged into this page's own custom params, so values such as
        // entryKey and filterMap from the last opened design page stay on this form's show
        // parameter.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.putAll(param);
        return param;
    }


    private void showOpGuide() {
        // Opens the guide as a titled page drawer floating from the right centre, passing this
        // page's entity id as entityId.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_coordruleschopguide");
        parameter.getOpenStyle().setPlaceholder(false);
        parameter.setShowTitle(true);
        parameter.getOpenStyle().setShowType(ShowType.PageDrawer);
        parameter.getOpenStyle().setFloatingDirection(FloatingDirection.RightCenter);
        String titleName = ResManager.loadKDString("操作指引", "CoordRuleSchEdit_7",
                "hrmp-hrcs-formplugin", new Object[0]);
        parameter.setCaption(titleName);
        parameter.setCustomParam("entityId", this.getView().getEntityId());
        this.getView().showForm(parameter);
    }

}
