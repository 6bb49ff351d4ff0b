/*
 * Backs a rule-matrix page built around a decision-table control and reacts to the custom events
 * that control raises. It opens a modal parameter form, opens an import form, or dispatches an
 * export job, and it shows tips for row-selection errors. Each form or job is given a
 * close-callback id, and closedCallBack branches on that id. Parameter results replace the table
 * head. Import results are read from an app cache under keys built from a log id held in the page
 * cache. Export results carry either a serialized task or a direct download URL.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.controls.DecisionTable;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.helper.RuleEngineHelper;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.coordination.RuleSchService;
import kd.hr.hrcs.common.constants.coordination.CoordStrategyConstants;
import kd.hr.hrcs.common.constants.coordination.RuleSchConstants;

/**
 *<p>规则矩阵表格</p>
 *
 */
public final class CoordRuleSchTableFormPlugin extends AbstractFormPlugin implements RuleSchConstants, CoordStrategyConstants {

    /**
     * Shared app cache named "brm". Imported head and body strings are read from it by log id and
     * removed once they have been applied to the table.
     */
    private static final IHRAppCache CACHE = HRAppCache.get("brm");

    /**
     * Once data is bound, the view status decides whether the decision table is made read-only.
     */
    @Override
    public void afterBindData(final EventObject eventObject) {
        initVisible();
    }

    @Override
    public void customEvent(final CustomEventArgs e) {
        // Event names come from the decision-table control. An unmatched name falls through every
        // branch and does nothing.
        if ("paramconfig".equals(e.getEventName())) {
            openParamConfigPage();
        } else if ("import".equals(e.getEventName())) {
            openImportStartPage();
        } else if ("export".equals(e.getEventName())) {
            exportDecisionTable();
        } else if ("selectOne".equals(e.getEventName())) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选中一行再进行操作。", "DecisionTablePlugin_10", "hrmp-brm-formplugin"));
        } else if ("onlyOne".equals(e.getEventName())) {
            getView().showTipNotification(
                    ResManager.loadKDString("只能对选中的一行进行该操作。", "DecisionTablePlugin_11", "hrmp-brm-formplugin"));
        } else if ("noMoveUp".equals(e.getEventName())) {
            getView().showTipNotification(
                    ResManager.loadKDString("选中行包含首行，无法上移。", "DecisionTablePlugin_12", "hrmp-brm-formplugin"));
        } else if ("noMoveDown".equals(e.getEventName())) {
            getView().showTipNotification(
                    ResManager.loadKDString("选中行包含末行，无法下移。", "DecisionTablePlugin_13", "hrmp-brm-formplugin"));
        } else if ("noParam".equals(e.getEventName())) {
            getView().showErrorNotification(
                    ResManager.loadKDString("请先配置参数", "DecisionTablePlugin_4", "hrmp-brm-formplugin"));
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        // The id matches the one given to the CloseCallBack that opened the form:
        // "openParamConfigPage", "DecisionExportUrl" or "importDecisionTab".
        final String actionId = closedCallBackEvent.getActionId();
        // 参数配置界面回调
        if (actionId.equals("openParamConfigPage") && null != closedCallBackEvent.getReturnData()) {
            // A null return skips this branch, so the current head stays unchanged. Otherwise the
            // returned string becomes the new head and the control is refreshed.
            final String newTableHead = (String) closedCallBackEvent.getReturnData();
            // 设置表头并更新控件
            getDecisionTable().setTableHeadAndUpdateControl(newTableHead);
        }
        // 导出任务回调
        if ("DecisionExportUrl".equals(actionId)) {
            // When present, "taskinfo" holds a TaskInfo serialized as JSON. When it is empty, the
            // map's "exportUrl" is downloaded directly.
            final Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // With no return data, nothing is downloaded and no log entry is written.
            if (returnData == null) {
                return;
            }
            final String taskInfoJson = (String) returnData.get("taskinfo");
            if (HRStringUtils.isNotEmpty(taskInfoJson)) {
                final TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoJson, TaskInfo.class);
                handleTaskInfo(taskInfo);
                if (!taskInfo.isTaskEnd()) {
                    return;
                }
            } else {
                getView().download((String) returnData.get("exportUrl"));
            }
            // This entry is written on the direct-URL path and on the task-info path once the task
            // has ended.
            OperateLogService.commonWriteLog("1IMTC4ANI0KA", "brm_decision_tables", "DecisionExportUrl",
                    new MultiLangEnumBridge("决策表导出", "DecisionTablePlugin_14", "hrmp-brm-formplugin"), new MultiLangEnumBridge("决策表导出执行成功。", "DecisionTablePlugin_16",
                            "hrmp-brm-formplugin"));
        } else //导入决策表回调
            if ("importDecisionTab".equals(actionId)) {
                // "importLogId" in this page's cache is the suffix of the CACHE keys holding the
                // imported head and body. Without it the callback applies nothing.
                final String logId = getView().getPageCache().get("importLogId");
                if (HRStringUtils.isEmpty(logId)) {
                    return;
                }
                final String headInfoStr = getDecisionTabHeadInfo(logId);
                final String dataInfoStr = getDecisionTabDataInfo(logId);
                // Both strings must be present. If either is missing, nothing is applied and both
                // cache entries are left as they are.
                if (HRStringUtils.isEmpty(headInfoStr) || HRStringUtils.isEmpty(dataInfoStr)) {
                    return;
                }
                // Head and body are wrapped in one DecisionTableInfo so the control receives them
                // as a single JSON value.
                final DecisionTableInfo info = new DecisionTableInfo();
                info.setTableHeadString(headInfoStr);
                info.setTableBodyString(dataInfoStr);
                //设置表单、更新控件
                getDecisionTable().setValueAndUpdateControl(SerializationUtils.toJsonString(info));
                // 导入后清除导入的决策表缓存的明细、头数据
                clearDecisionTabDataInfo(logId);
                // With the id removed, a later import callback that has no new import returns at
                // the empty-id check.
                getView().getPageCache().remove("importLogId");

                getView().showMessage(
                        ResManager.loadKDString("决策表导入成功，请在页面保存。", "DecisionTablePlugin_6", "hrmp-brm-formplugin"));

            }
    }

    /**
     * The decision table's current head and the scene id are always passed to the form. With a
     * "fieldtreeview" control present, configuration targets the focused field: virField tells the
     * form whether it is a field group, and a default result is seeded only for a non-group field
     * on a table with no head yet. Without the tree, the default result is the coordination
     * strategy, and the scene's parameter keys are passed as "strategyParamKey". The modal returns
     * the new head through the "openParamConfigPage" callback.
     */
    private void openParamConfigPage() {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrcs_decision_param");
        final Long sceneId = RuleSchService.getSceneId(getView());
        showParameter.setCustomParam("sceneid", sceneId.toString());
        final String tableHead = getDecisionTable().getTableHead();
        showParameter.setCustomParam("tableHead", tableHead);
        // 获取当前选中字段
        final TreeView treeView = this.getControl("fieldtreeview");
        if (treeView != null) {
            // The focused node id is parsed as a numeric field id, so a non-numeric id throws
            // NumberFormatException. With no focused field no parameter form is opened.
            final String focusNodeId = treeView.getTreeState().getFocusNodeId();
            final DynamicObject field = focusNodeId == null ? null : RuleSchService.getField(Long.parseLong(focusNodeId), this.getView());
            if (field == null) {
                return;
            }
            final boolean isFieldGroup = field.getBoolean("isfieldgroup");
            showParameter.setCustomParam("virField", Boolean.toString(isFieldGroup));
            showParameter.setCustomParam("paramKey", field.getString("fieldalias"));
            // Seeding only an empty head keeps an existing configuration from being replaced by
            // defaults.
            if (!isFieldGroup && HRStringUtils.isEmpty(tableHead)) {
                showParameter.setCustomParam("defaultresultjson", buildResultParam(field));
            }
        } else {
            showParameter.setCustomParam("defaultresultjson", buildResultParamByStrategy());
            final String paramKeys = RuleSchService.getParamKeys(getView(), sceneId);
            showParameter.setCustomParam("strategyParamKey", paramKeys);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCloseCallBack(new CloseCallBack(this, "openParamConfigPage"));
        getView().showForm(showParameter);
    }

    /**
     * 打开导入开始界面
     */
    private void openImportStartPage() {
        // Opens the import form with the scene id under two keys: a String under "sceneid" and the
        // Long under "sceneId". The current head, entityNum and permItemId are forwarded from this
        // page's own show parameters. The form's close triggers the "importDecisionTab" branch of
        // closedCallBack.
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrcs_decisiontab_impor");
        showParameter.setCustomParam("sceneid", RuleSchService.getSceneId(getView()).toString());
        showParameter.setCustomParam("tableHead", getDecisionTable().getTableHead());
        showParameter.setCustomParam("sceneId", RuleSchService.getSceneId(getView()));
        // 设置决策表参数信息
        showParameter.setCustomParam("entityNum", getView().getFormShowParameter().getCustomParam("entityNum"));
        showParameter.setCustomParam("permItemId", getView().getFormShowParameter().getCustomParam("permItemId"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setHasRight(true);
        showParameter.setStatus(OperationStatus.EDIT);

        showParameter.setCloseCallBack(new CloseCallBack(this, "importDecisionTab"));
        getView().showForm(showParameter);
    }

    /**
     * Export is refused when the control has no head, or when the parsed head lists no result
     * parameters. Otherwise a start entry is logged and a REALTIME job is dispatched to the named
     * export service under the current user and language. The job gets the scene id, head and body
     * JSON, entityNum and permItemId. It cannot be sent to the background or stopped, so its form
     * stays open until it closes with "DecisionExportUrl".
     */
    private void exportDecisionTable() {
        if (getDecisionTable().getTableHead() == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先在页面配置决策表数据。", "DecisionTablePlugin_8", "hrmp-brm-formplugin"));
            return;
        }
        // The body defaults to an empty string, so the job always receives a value even when the
        // table has no body.
        String decisionTabDataInfo = "";
        // getDecisionTableInfo builds a new snapshot from the control on every call, so this
        // method reads the control several times.
        if (getDecisionTableInfo().getTableBody() != null) {
            decisionTabDataInfo = SerializationUtils.toJsonString(getDecisionTableInfo().getTableBody());
        }

        final DecisionTableHeadInfo tableHeadInfo = getDecisionTableInfo().getTableHead();
        // When the parsed head is null this check is skipped and the export continues.
        if (tableHeadInfo != null) {
            final List<DecisionParamInfo> resultParams = tableHeadInfo.getResultParams();
            if (resultParams == null || resultParams.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先在页面配置决策表数据。", "DecisionTablePlugin_8", "hrmp-brm-formplugin"));
                return;
            }
        }
        OperateLogService.commonWriteLog("1IMTC4ANI0KA", "brm_decision_tables", "export",
                new MultiLangEnumBridge("决策表导出", "DecisionTablePlugin_14", "hrmp-brm-formplugin"), new MultiLangEnumBridge("决策表开始导出执行成功。", "DecisionTablePlugin_15",
                        "hrmp-brm-formplugin"));
        final JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("brm");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());

        jobInfo.setlName(new LocaleString("DecisionExportUrl"));
        // A random UUID gives each dispatch its own job id.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.hr.brm.business.service.export.DecisionTableExportService");
        jobInfo.setRunByLang(Lang.get());
        final Map<String, Object> params = Maps.newHashMapWithExpectedSize(2);
        params.put("sceneId", RuleSchService.getSceneId(getView()).toString());
        params.put("decisionTabHeadInfo", SerializationUtils.toJsonString(getDecisionTableInfo().getTableHead()));
        params.put("decisionTabDataInfo", decisionTabDataInfo);
        params.put("entityNum", getView().getFormShowParameter().getCustomParam("entityNum"));
        params.put("permItemId", getView().getFormShowParameter().getCustomParam("permItemId"));
        jobInfo.setParams(params);

        final CloseCallBack closeCallBack = new CloseCallBack(this, "DecisionExportUrl");
        final JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("决策表导出任务", "DecisionTablePlugin_9", "hrmp-brm-formplugin"));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(false);
        jobFormInfo.setCanStop(false);
        JobForm.dispatch(jobFormInfo, getView());
    }

    /**
     * A finished task's data is JSON holding "exportUrl". A blank URL downloads nothing and shows
     * no message. A task that has not ended is reported as an export failure.
     */
    private void handleTaskInfo(final TaskInfo taskInfo) {
        if (taskInfo.isTaskEnd()) {
            final Map<String, String> map = JSONObject.parseObject(taskInfo.getData(), Map.class);
            final String exportUrl = map.get("exportUrl");
            if (HRStringUtils.isNotEmpty(exportUrl)) {
                getView().download(exportUrl);
            }

        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("导出决策表失败。", "DecisionTablePlugin_7", "hrmp-brm-formplugin"));
        }
    }

    /**
     * Only VIEW status changes anything. The control is switched to "view", and "pageStatus" is
     * recorded in the page cache for other handlers on this page.
     */
    private void initVisible() {

        final OperationStatus status = this.getView().getFormShowParameter().getStatus();

        if (OperationStatus.VIEW.equals(status)) {
            getDecisionTable().setPageState("view");
            this.getView().getPageCache().put("pageStatus", "view");
        }

    }



    /**
     * Resolves the decision-table control under key "decisiontableap".
     */
    private DecisionTable getDecisionTable() {
        return this.getControl("decisiontableap");
    }

    /**
     * 获取决策表数据
     */
    private DecisionTableInfo getDecisionTableInfo() {
        // The typed head and body returned by the info object come from the control's current head
        // and body strings.
        final DecisionTableInfo decisionTableInfo = new DecisionTableInfo();
        decisionTableInfo.setTableBodyString(getDecisionTable().getTableBody());
        decisionTableInfo.setTableHeadString(getDecisionTable().getTableHead());
        return decisionTableInfo;
    }

    /**
     * 获取缓存的决策表头信息
     */
    public static String getDecisionTabHeadInfo(final String logId) {
        // The key is the prefix followed by the log id. For example, log id "abc" reads
        // "decision_tab_head_abc".
        return CACHE.get("decision_tab_head_" + logId, String.class);
    }

    /**
     * 获取缓存的决策表数据信息
     */
    public static String getDecisionTabDataInfo(final String logId) {
        return CACHE.get("decision_tab_data_" + logId, String.class);
    }

    /**
     * 清除缓存的决策表信息
     */
    public static void clearDecisionTabDataInfo(final String logId) {
        // 清除数据
        CACHE.remove("decision_tab_data_" + logId);
        // Both keys are removed together, so a log id never leaves half of an import in the cache.
        CACHE.remove("decision_tab_head_" + logId);
    }

    /**
     * Returns a one-element JSON list describing a single result parameter for the field, with
     * index 1, id 2, the field's type and a number from RuleSchService.getParam. For
     * "dynamicobject" the type is rewritten as "dynamicObject" and the data is the group number.
     * For "string" the data is the outputcombo of a matching ENUM output parameter of the scene.
     * Other types carry no data.
     */
    private String buildResultParam(final DynamicObject field) {
        final String fieldType = field.getString("fieldtype");
        final String param = RuleSchService.getParam(field);
        final DecisionParamInfo paramInfo = new DecisionParamInfo();
        paramInfo.setNumber(param);
        paramInfo.setName(field.getString("name"));
        paramInfo.setIndex(1);
        paramInfo.setId(2L);
        paramInfo.setType(fieldType);
        if ("dynamicobject".equals(fieldType)) {
            paramInfo.setData(field.getString("group.number"));
            paramInfo.setType("dynamicObject");
        } else if ("string".equals(fieldType)) {
            final DynamicObjectCollection outputParams = RuleEngineHelper.getOutputParams(RuleSchService.getSceneId(getView()));
            for (final DynamicObject outputParam : outputParams) {
                // The output number must equal the field number, an underscore and the group
                // alias. For example, number "lvl" with alias "pos" matches "lvl_pos".
                if (HRStringUtils.equals(outputParam.getString("outputnumber"),
                        field.getString("number") + "_" + field.getString("group.alias")) &&
                        ParamTypeEnum.ENUM.getValue().equals(outputParam.getString("outputparamstype"))) {
                    paramInfo.setData(outputParam.getString("outputcombo"));
                    // The first matching output parameter wins. With no match, the data stays
                    // unset.
                    break;
                }
            }
        }

        return SerializationUtils.toJsonString(Lists.newArrayList(paramInfo));
    }

    /**
     * Builds the same one-element shape, with number "coordstrategy" and type "string". Its data
     * is the outputcombo of the scene output parameter numbered "coordstrategy", whatever that
     * parameter's type. With no match, the data stays unset.
     */
    private String buildResultParamByStrategy() {
        final DecisionParamInfo paramInfo = new DecisionParamInfo();
        paramInfo.setNumber("coordstrategy");
        paramInfo.setName(ResManager.loadKDString("协作处理策略", "CoordStrategyFormPlugin_0", "hrmp-hrcs-formplugin"));
        paramInfo.setIndex(1);
        paramInfo.setId(2L);
        paramInfo.setType("string");
        final DynamicObjectCollection outputParams = RuleEngineHelper.getOutputParams(RuleSchService.getSceneId(getView()));
        for (final DynamicObject outputParam : outputParams) {
            if (HRStringUtils.equals(outputParam.getString("outputnumber"), "coordstrategy")) {
                paramInfo.setData(outputParam.getString("outputcombo"));
                break;
            }
        }
        return SerializationUtils.toJsonString(Lists.newArrayList(paramInfo));
    }
}
