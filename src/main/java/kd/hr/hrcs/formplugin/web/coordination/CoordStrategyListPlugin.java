/*
 * Lists strategy bills, limited to the business object named by the coordbizobject custom param.
 * Before submitting, it asks for confirmation listing every selected strategy that executes
 * automatically, and marks list submits. auditsyn becomes an audit of the selection followed by a
 * config sync for the rows that audited successfully.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.bussiness.service.coordination.CoordStrategyService;
import kd.hr.hrcs.bussiness.service.coordination.RuleSchService;
import kd.hr.hrcs.common.constants.coordination.CoordStrategyConstants;
import kd.hr.hrcs.common.constants.coordination.RuleSchConstants;

/**
 * 协作处理策略单据列表插件
 *
 */
public final class CoordStrategyListPlugin extends HRDataBaseList implements RuleSchConstants, CoordStrategyConstants {
    /**
     * Records the AUDIT_EXT_TAG value that auditsyn reads.
     */
    private static final Log LOGGER = LogFactory.getLog(CoordStrategyListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // Both the coordbizobject.number filter and the super.setFilter call happen only when the
        // param is non-empty. Without it, neither runs.
        String bizObjectType = (String) getView().getFormShowParameter().getCustomParam("coordbizobject");
        if (!StringUtils.isEmpty(bizObjectType)) {
            setFilterEvent.getQFilters().add(new QFilter("coordbizobject.number", "=", bizObjectType));
            super.setFilter(setFilterEvent);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // 提交二次确认
        if ("submitconfirm".equals(operateKey)) {
            // 执行方式校验
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // Collects the selected primary keys as Long, then loads those strategies to check
            // each one's execution mode.
            List<Long> idList = Lists.newArrayListWithExpectedSize(8);
            for (ListSelectedRow selectedRow : selectedRows) {
                Long id = (Long) selectedRow.getPrimaryKeyValue();
                idList.add(id);
            }
            DynamicObject[] strategy = RuleSchService.getStrategy(idList);
            List<String> numberList = Lists.newArrayListWithExpectedSize(strategy.length);
            for (DynamicObject dynamicObject : strategy) {
                // Each auto-executing strategy adds one "编码：%s" line. For example, with three rows
                // selected and two of them automatic, the confirm details show two lines joined by
                // the line separator.
                if (CoordStrategyService.hasAutoExecute(this.getView(), dynamicObject)) {
                    numberList.add(ResManager.loadKDString("编码：%s", "CoordRuleSchListPlugin_2", "hrmp-hrcs-formplugin",
                            new Object[] { dynamicObject.getString("number") }));
                }
            }
            // One or more such rows cancel submitconfirm and ask first, and confirmCallBack
            // submits on Yes. With none, submit runs directly on the selection.
            if (!numberList.isEmpty()) {
                this.getView().showConfirm(
                        ResManager.loadKDString("协作处理策略设置为“自动处理”的前提，是需要已经在人工确认的方式下执行过一段时间稳定无误后方可启用，请务必确认相关协作规则稳定可靠，是否继续？",
                                "CoordStrategyFormPlugin_1", "hrmp-hrcs-formplugin"),
                        String.join(System.lineSeparator(), numberList), MessageBoxOptions.YesNo, ConfirmTypes.Save,
                        new ConfirmCallBackListener("submit"));
                args.setCancel(true);
            } else {
                // 非自动执行方式，提交
                this.getView().invokeOperation("submit");
            }
        } else if ("submit".equals(operateKey)) {
            // Marks the submit operation as coming from the list through the option variable
            // isListSubmit = "true".
            op.getOption().setVariableValue("isListSubmit", Boolean.TRUE.toString());
        } else if ("auditsyn".equals(operateKey)) {
            String auditExtTag = (String) this.getView().getFormShowParameter().getCustomParam("AUDIT_EXT_TAG");
            LOGGER.info("RuleSchAuditOp_auditExtTag:{}", auditExtTag);
            if (HRStringUtils.isEmpty(auditExtTag)) {
                // The audit runs on the whole selection, but only ids reported in getSuccessPkIds
                // are synced. For example, with rows 1, 2 and 3 selected and audits passing for 1
                // and 3, config is synced for strategies 1 and 3.
                OperationResult operationResult = this.getView().invokeOperation("audit");
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                ListSelectedRowCollection selectedRows = getSelectedRows();
                List<Long> idList = Lists.newArrayListWithExpectedSize(8);
                for (ListSelectedRow selectedRow : selectedRows) {
                    Long id = (Long) selectedRow.getPrimaryKeyValue();
                    if (successPkIds.contains(id)) {
                        idList.add(id);
                    }
                }
                // When no selected row audited successfully, nothing is loaded or synced.
                if (!idList.isEmpty()) {
                    DynamicObject[] strategy = RuleSchService.getStrategy(idList);
                    // 审核成功后同步应用配置
                    CoordStrategyService.synAppCfg(this.getView(), Lists.newArrayList(strategy));
                }
            }
            // auditsyn itself is always cancelled, even when a tag is present and nothing ran.
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Yes on the "submit" confirm runs submit for the current selection. Any other answer does
        // nothing.
        if ("submit".equals(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 提交
            this.getView().invokeOperation("submit");
        }
    }

}
