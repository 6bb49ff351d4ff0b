/*
 * Backs the coordination rule scheme list. It limits the rows to one business object when the
 * caller passes coordbizobject, and it catches three operations before they run. For submitrule,
 * it asks RuleSchService which schemes have required fields with no rule and asks the user to
 * confirm before "submit". For auditconfirm, it asks for confirmation when several selected
 * schemes share a creating organization, then runs "audit". For copy, it opens the edit form with
 * the id to copy from. The "submit" and "audit" callbacks only run their operation when the user
 * answers Yes.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.bussiness.service.coordination.RuleSchService;
import kd.hr.hrcs.common.constants.coordination.RuleSchConstants;

/**
 * 表单插件：协作规则方案列表页面
 */
public final class CoordRuleSchListPlugin extends HRDataBaseList implements RuleSchConstants {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 过滤数据(只展示当前业务对象下的单据)
        String bizObjectType = (String) this.getView().getFormShowParameter().getCustomParam("coordbizobject");
        // With no coordbizobject parameter, the list keeps only the filters from the base class.
        if (!StringUtils.isEmpty(bizObjectType)) {
            e.getQFilters().add(new QFilter("coordbizobject.number", "=", bizObjectType));
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate op = (AbstractOperate) e.getSource();
        String operateKey = op.getOperateKey();
        if ("submitrule".equals(operateKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            List<Long> ruleSchIdList = Lists.newArrayListWithExpectedSize(8);
            for (ListSelectedRow selectedRow : selectedRows) {
                Long ruleSchId = (Long) selectedRow.getPrimaryKeyValue();
                ruleSchIdList.add(ruleSchId);
            }
            // Each returned string is a scheme code, and each one is shown as its own line in the
            // confirm details.
            Set<String> submitMsgSet = RuleSchService.getSubmitMsgSet(ruleSchIdList);
            if (!submitMsgSet.isEmpty()) {
                String confirmMsg = ResManager
                        .loadKDString("存在必填字段未配置规则，若配置不完整会导致协作处理时字段值为空，需要人工填充，"
                                        + "若协作处理策略为自动处理则会导致协作失败。是否继续？", "CoordRuleSchListPlugin_0",
                                "hrmp-hrcs-formplugin", new Object[0]);
                List<String> numerStrList = Lists.newArrayListWithExpectedSize(submitMsgSet.size());
                for (String msg : submitMsgSet) {
                    numerStrList.add(ResManager.loadKDString("编码：%s", "CoordRuleSchListPlugin_2",
                            "hrmp-hrcs-formplugin", new Object[]{msg}));
                }

                this.getView().showConfirm(confirmMsg, String.join(System.lineSeparator(), numerStrList),
                        MessageBoxOptions.YesNo, ConfirmTypes.Save, new ConfirmCallBackListener("submit"));
                // Cancelling stops the current operation, and submit runs later only if the
                // "submit" callback gets Yes.
                e.setCancel(true);
            } else {
                this.getView().invokeOperation("submit");
            }
        } else if ("auditconfirm".equals(operateKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // A single selected row can never share an organization with another row, so the check
            // is skipped.
            if (selectedRows.size() > 1) {
                List<Long> ruleSchIdList = Lists.newArrayListWithExpectedSize(8);
                for (ListSelectedRow selectedRow : selectedRows) {
                    Long ruleSchId = (Long) selectedRow.getPrimaryKeyValue();
                    ruleSchIdList.add(ruleSchId);
                }
                DynamicObject[] ruleSch = RuleSchService.getRuleSch(ruleSchIdList);
                Map<Long,Long> buIdMap = Maps.newHashMapWithExpectedSize(ruleSchIdList.size());
                for (DynamicObject sch : ruleSch) {
                    // buIdMap maps a createorg id to the first scheme seen for it; for orgs 100,
                    // 200, 100 the third scheme finds 100 and brings up the confirm.
                    Long ruleScuId = buIdMap.get(sch.getLong("createorg.id"));
                    if (ruleScuId != null) {
                        String errMsg = ResManager
                                .loadKDString("同一个创建组织下的多个协作规则方案，请在审核后通过【协作应用配置】检查和调整当前创建组织需应用的协作规则方案。"
                                                + " 确认继续？","CoordRuleSchListPlugin_1",
                                        "hrmp-hrcs-formplugin", new Object[0]);
                        this.getView().showConfirm(errMsg, MessageBoxOptions.YesNo,
                                new ConfirmCallBackListener("audit"));
                        // Returning here skips invokeOperation, so audit runs only from the
                        // "audit" callback.
                        e.setCancel(true);
                        return;
                    }
                    buIdMap.put(sch.getLong("createorg.id"),sch.getLong("id"));
                }
            }
            this.getView().invokeOperation("audit");
            // Audit is started through invokeOperation while auditconfirm itself is cancelled.
            e.setCancel(true);
        } else if ("copy".equals(operateKey)) {
            // Copy is always cancelled, because the copy is made by opening a new edit form
            // instead.
            e.setCancel(true);

            ListSelectedRowCollection listSelectedData = e.getListSelectedData();
            if (listSelectedData.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不支持批量复制，请重新选择数据。", "CoordRuleSchListPlugin_3",
                                "hrmp-hrcs-formplugin", new Object[0]));
                return;
            }
            String billFormId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId(billFormId);
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The edit plugin's afterCreateNewData reads copyId to take createorg and ctrlstrategy
            // from this scheme.
            baseShowParameter.setCustomParam("copyId", listSelectedData.get(0).getPrimaryKeyValue());
            // coordbizobject is passed on so the new form keeps the same business object context
            // as this list.
            baseShowParameter.setCustomParam("coordbizobject",
                    this.getView().getFormShowParameter().getCustomParam("coordbizobject"));
            this.getView().showForm(baseShowParameter);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // A No answer does nothing, so the cancelled operation stays cancelled.
        if ("submit".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().invokeOperation("submit");
            }
        } else if ("audit".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().invokeOperation("audit");
            }
        }
    }

}
