/*
 * Edits a company seal record, prefilled from custom parameters the opening form passes ("spId",
 * "corporateNumber", "appNumber"), which service helpers resolve into provider, company and
 * application ids. The seal type is required and visible unless the "sealsortradiogrp" value is
 * "larseal". This rule runs before binding and again whenever that radio value changes. The seal
 * picture is editable when creating, and on existing records only while "thirdauditstatus" is "2".
 * A successful save clears the rule cache, returns an empty map to the parent and closes the form.
 */
package kd.hr.hrcs.formplugin.web.esign;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignCOSealEditPage;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignAppCfgServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignCOSealMgrServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public final class ESignCOSealEdit extends HRDataBaseEdit implements ESignCOSealEditPage {

    private static final Log LOGGER = LogFactory.getLog(ESignCOSealEdit.class);

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 默认赋值服务商
        Long spId = (Long) formShowParameter.getCustomParam("spId");
        if (ObjectUtils.isNotEmpty(spId)) {
            this.getModel().setValue("esignsp", spId);
        }
        // 默认赋值公司
        String corporateNumber = (String) formShowParameter.getCustomParam("corporateNumber");
        if (StringUtils.isNotBlank(corporateNumber)) {
            // The company number is resolved to a company id before being set.
            this.getModel().setValue("corporate", HRCSESignCOSealMgrServiceHelper.getCorporateId(corporateNumber));
        }
        // 默认赋值应用配置
        String appNumber = (String) formShowParameter.getCustomParam("appNumber");
        if (StringUtils.isNotBlank(appNumber)) {
            // The application number is resolved to an application configuration id before being
            // set.
            this.getModel().setValue("esignapp", HRCSESignAppCfgServiceHelper.getESignAppId(appNumber));
        }

        // 印章类型默认必录。
        BasedataEdit sealTypeControl = getControl("sealtype");
        // The seal type starts as required; sealSortControl in beforeBindData may relax it for the
        // current sort value.
        setMustInput(sealTypeControl);
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        //印章图片控制
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"sealpic"});
        } else {
            // 根据第三方审核状态控制印章图片是否可修改
            String thirdAuditStatus = (String) this.getModel().getValue("thirdauditstatus");
            // Putting the literal first means a null status is treated like any other value and
            // locks the picture.
            if ("2".equals(thirdAuditStatus)) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"sealpic"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"sealpic"});
            }
        }
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // 根据印章排序控制印章类型控件状态。
        sealSortControl();
        // 重置数据变更标记。
        this.getModel().setDataChanged(false);

    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        addClickListeners("btnsave", "btncancel");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        switch (ctlSource.getKey()) {
            case "btncancel":
                this.getView().close();
                break;
            case "btnsave":
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propName = args.getProperty().getName();
        if ("sealsortradiogrp".equals(propName)) {
            // 根据印章排序控制印章类型控件状态。
            sealSortControl();
        }
    }

    private void sealSortControl() {
        BasedataEdit sealTypeControl = getControl("sealtype");
        // 根据印章排序控制印章类型控件状态。
        String sealSort = getModelValStr("sealsortradiogrp");
        // For "larseal" the seal type is made optional, cleared and hidden so a stale type is not
        // saved; any other value, including empty, makes it required and shows it.
        if ("larseal".equals(sealSort)) {
            setNotMustInput(sealTypeControl);
            setModelNullVal("sealtype");
            hide("sealtype");
        } else {
            setMustInput(sealTypeControl);
            show("sealtype");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // 保存操作时成功
        if ((formOperate instanceof Save) && (StringUtils.equals("save", formOperate.getOperateKey()))
                && (args.getOperationResult() != null) && (args.getOperationResult().isSuccess())) {
            OpBizRuleSetServiceHelper.clearCache();
            // The parent receives an empty map, so it is notified of the save without any data.
            Map<String, Object> returnData = new HashMap<>(0);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
