/*
 * Backs the dialog that edits one workflow node's task settings: the task type, the task bill, the
 * theme, the terminal, PC and mobile pages, the channel, the SSC bill, the task level and the
 * circulate flag. On creation it restores a saved setting from t_hrcs_activitynodeconf, found
 * either by a numeric row id or through a JSON map holding nodeConfId. When nothing is saved, it
 * prefills from the built-in activity and the enclosing workflow designer instead. Changing the
 * task bill rebuilds the page combos through updatePage, and theme picks go through a modal
 * sub-form, with the raw theme string kept in the page cache. OK writes the settings JSON to the
 * table and returns the row id and an isHRSSC flag to the parent, while Cancel asks for
 * confirmation once the isChanged cache flag is set.
 */
package kd.hr.hrcs.formplugin.web.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.designer.DesignerMetaDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.AbstractWorkflowDesignerPlugin;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.HRXKUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivitySchemeServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 节点配置控制
 */
public class ActivityNodeConfigPlugin extends HRDynamicFormBasePlugin {
    /**
     * Logs custom parameters, lookup misses and every exception that the event handlers swallow.
     */
    private static final Log LOGGER = LogFactory.getLog(ActivityNodeConfigPlugin.class);

    /**
     * Custom parameter holding the parent's JSON; its extAttrValue.taskconfig.saveValue carries
     * what OK returned the last time.
     */
    private static final String KEY_CALL_BACK = "hractivityconfigValue";
    /**
     * Action id of the theme picker; closedCallBack only handles a close event carrying this id.
     */
    private static final String ACTION_ID_THEME = "themeActionId";
    /**
     * Callback id of the unsaved-changes confirm box, checked in confirmCallBack.
     */
    private static final String CALL_BACK_ID_IS_CHANGED = "isChangedCallBack";
    /**
     * Page cache key set to "1" by every property change and to "0" when Cancel is confirmed.
     */
    private static final String KEY_IS_CHANGED = "isChanged";
    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_CANCEL = "btncancel";
    /**
     * The model field keys below double as keys of the saved settings map, so saving in click and
     * restoring in afterCreateNewData use the same names.
     */
    private static final String KEY_TASK_VALUE = "taskvalue";
    private static final String KEY_TASK_BILL = "taskbill";
    private static final String KEY_THEME = "theme";
    private static final String KEY_TERMINAL = "terminal";
    private static final String KEY_PC_PAGE = "pcpage";
    private static final String KEY_MOBILE_PAGE = "mobilepage";
    private static final String KEY_CHANNEL = "channel";
    private static final String KEY_SSC_BILL = "sscbill";
    private static final String KEY_TASK_LEVEL = "tasklevel";
    private static final String KEY_CIRCULATE = "circulatewhenmatch";

    /**
     * Each row holds fid, fnodenumber (the node item id) and fsetting (the settings map as JSON).
     */
    private static final String TABLE_NODE_CONF = "t_hrcs_activitynodeconf";
    /**
     * Page cache key holding the fid of the row loaded when the dialog opened.
     */
    private static final String TABLE_NODE_CONF_ID = "t_hrcs_activitynodeconf_id";
    /**
     * Page cache key holding the fnodenumber of that loaded row, compared with the current itemId
     * on save.
     */
    private static final String TABLE_NODE_CONF_ITEM = "t_hrcs_activitynodeconf_item";

    /**
     * Key in the returned map; its value is "true" only when the task value is "3".
     */
    private static final String IS_HR_SSC = "isHRSSC";
    /**
     * Key in the returned map holding the row id; restoring also recognises it inside a saved map.
     */
    private static final String NODE_CONF_ID = "nodeConfId";
    /**
     * Page cache key for the full theme string, which may be a per-language JSON object, whereas
     * the theme field shows only one language.
     */
    private static final String THEME_CACHE_KEY = "schemeCache";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Theme is a text field, but clicking it opens the picker through the TextEdit branch of
        // click.
        this.addClickListeners(KEY_BTN_OK, KEY_BTN_CANCEL, KEY_THEME);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 按应用参数控制 radiofield2 是否显示
        boolean xkEnvironment = HRXKUtils.isXKEnvironment();
        // The SSC option radiofield2 is hidden only in an XK environment whose app parameter
        // isshowssc is false or absent; elsewhere it stays visible.
        if (xkEnvironment) {
            // A request org id of 0 falls back to the HR root org, so the parameter is always read
            // for some org.
            long orgId = RequestContext.get().getOrgId() == 0 ? OrgServiceUtil.getHRRootOrgId()
                    : RequestContext.get().getOrgId();
            AppParam appParam = new AppParam("15NPDX/GJFOO", orgId);
            Map<String, Object> sysParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
            Boolean isShowSSC = (Boolean) sysParam.getOrDefault("isshowssc", false);
            if (!isShowSSC) {
                getView().setVisible(false, "radiofield2");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Every exception is logged and swallowed, so if a step before close fails the dialog
        // simply stays open.
        try {
            if (evt.getSource() instanceof Button) {
                String operationKey = ((Button) evt.getSource()).getKey();
                if (HRStringUtils.equals(KEY_BTN_OK, operationKey)) {
                    String taskValue = (String) getModel().getValue(KEY_TASK_VALUE);
                    String showValue = "";
                    // Only task values "2" and "3" get a localized label; any other value returns
                    // an empty showValue.
                    switch (taskValue) {
                        case "2":
                            showValue = ResManager.loadKDString("生成任务待办",
                                "ActivityNodeConfigPlugin_2",
                                "hrmp-hrcs-formplugin", new Object[0]);
                            break;
                        case "3":
                            showValue = ResManager.loadKDString("生成共享工单",
                                "ActivityNodeConfigPlugin_3",
                                "hrmp-hrcs-formplugin", new Object[0]);
                            break;
                        default:
                            break;
                    }

                    Map<String, Object> saveValue = new HashMap<>();

                    saveValue.put(KEY_TASK_VALUE, getModel().getValue(KEY_TASK_VALUE));
                    // Reference fields are stored as primary keys, null when empty, so the
                    // settings JSON holds no full objects.
                    saveValue.put(KEY_TASK_BILL,
                        Optional.ofNullable((DynamicObject) getModel().getValue(KEY_TASK_BILL))
                            .map(DataEntityBase::getPkValue).orElse(null));
                    // The theme comes from the page cache rather than the field, so every language
                    // version is saved, not just the one shown.
                    saveValue.put(KEY_THEME, getPageCache().get(THEME_CACHE_KEY));
                    saveValue.put(KEY_TERMINAL, getModel().getValue(KEY_TERMINAL));
                    saveValue.put(KEY_PC_PAGE, getModel().getValue(KEY_PC_PAGE));
                    saveValue.put(KEY_MOBILE_PAGE, getModel().getValue(KEY_MOBILE_PAGE));
                    saveValue.put(KEY_CHANNEL, getModel().getValue(KEY_CHANNEL));
                    saveValue.put(KEY_SSC_BILL,
                        Optional.ofNullable((DynamicObject) getModel().getValue(KEY_SSC_BILL))
                            .map(DataEntityBase::getPkValue).orElse(null));
                    saveValue.put(KEY_TASK_LEVEL, getModel().getValue(KEY_TASK_LEVEL));
                    saveValue.put(KEY_CIRCULATE, getModel().getValue(KEY_CIRCULATE));

                    String confId = getPageCache().get(TABLE_NODE_CONF_ID);
                    Object itemId = getView().getFormShowParameter().getCustomParam("itemId");

                    String saveValueStr;
                    // A missing itemId becomes "", so the equals below cannot fail and an inserted
                    // row gets an empty node number.
                    if (itemId == null) {
                        itemId = "";
                        LOGGER.info("ActivityNodeConfigPlugin_itemId is null");
                    }
                    // The loaded row is updated only if it belongs to this node. Example: row 100
                    // was loaded with fnodenumber A; if the dialog now runs for node B, a new row
                    // is inserted and row 100 stays with A.
                    if (StringUtils.isNotBlank(confId) && itemId
                        .equals(getPageCache().get(TABLE_NODE_CONF_ITEM))) {
                        saveValueStr = confId;
                        DB.update(new DBRoute("hr"),
                            "update " + TABLE_NODE_CONF + " set fsetting = ? where fid = ?",
                            new Object[] {SerializationUtils.toJsonString(saveValue),
                                Long.parseLong(confId)});
                    } else {
                        // A fresh id is generated, and its string form becomes what the parent
                        // keeps.
                        long id = DB.genLongId(TABLE_NODE_CONF);

                        DB.execute(new DBRoute("hr"),
                            "insert into " + TABLE_NODE_CONF
                                + "(fid,fnodenumber,fsetting) values(?,?,?)",
                            new Object[] {id, itemId.toString(),
                                SerializationUtils.toJsonString(saveValue)});
                        saveValueStr = String.valueOf(id);
                    }

                    // The parent receives only the row id and the SSC flag, not the settings; it
                    // hands this JSON back as saveValue on reopening.
                    Map<String, String> saveValueMap = new HashMap<>();
                    saveValueMap.put(NODE_CONF_ID, saveValueStr);
                    saveValueMap.put(IS_HR_SSC,
                        "3".equals(getModel().getValue(KEY_TASK_VALUE)) ? "true" : "false");

                    Map<String, String> returnData = new HashMap<>();
                    returnData.put("showValue", showValue);
                    returnData.put("saveValue", SerializationUtils.toJsonString(saveValueMap));
                    getView().returnDataToParent(returnData);
                    getView().close();
                    return;
                } else if (HRStringUtils.equals(operationKey, KEY_BTN_CANCEL)) {
                    // The confirm box appears only when some field changed since the dialog
                    // opened; otherwise Cancel closes at once.
                    if (HRStringUtils.equals("1", getPageCache().get(KEY_IS_CHANGED))) {
                        String tips = ResManager.loadKDString("信息发生变化，确认是否取消？",
                            "ActivityNodeConfigPlugin_4",
                            "hrmp-hrcs-formplugin", new Object[0]);
                        getView().showConfirm(tips, MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(CALL_BACK_ID_IS_CHANGED, this));
                    } else {
                        getView().close();
                    }
                }
                return;
            }

            if (!(evt.getSource() instanceof TextEdit)) {
                return;
            }

            // Only the theme text field reacts; clicks on other text fields are ignored.
            String operationKey = ((TextEdit) evt.getSource()).getKey();
            if (!HRStringUtils.equals(KEY_THEME, operationKey)) {
                return;
            }

            DynamicObject taskBill = (DynamicObject) getModel().getValue(KEY_TASK_BILL);
            // The picker opens only once a task bill is chosen; its primary key is passed on as
            // the entity number.
            if (null != taskBill) {
                showTheme(getPageCache().get(THEME_CACHE_KEY), (String) taskBill.getPkValue());
            }
        } catch (Exception exception) {
            LOGGER.error("error:", exception);
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);

        try {
            // initProperty runs first and returns early whenever a saved extAttrValue exists, so
            // prefilling and restoring never both apply.
            initProperty();

            JSONObject jsonObject = (JSONObject) getView().getFormShowParameter()
                .getCustomParam(KEY_CALL_BACK);
            if (null == jsonObject) {
                return;
            }

            JSONObject extAttrValue = jsonObject.getJSONObject("extAttrValue");
            if (null == extAttrValue) {
                return;
            }

            JSONObject values = extAttrValue.getJSONObject("taskconfig");
            String saveValue = values.getString("saveValue");
            if (HRStringUtils.isNotEmpty(saveValue)) {
                LOGGER.info("ActivityNodeConfigPlugin.afterCreateNewData_customParam:{}",
                    getView().getFormShowParameter().getCustomParams());
                // 纯数字时为配置表主键，需从配置表读取设置
                Pattern pattern = Pattern.compile("[0-9]+");
                // The row's fsetting replaces saveValue, and its fid and fnodenumber go to the
                // cache for the update-or-insert choice in click.
                if (pattern.matcher(saveValue).matches()) {
                    try (DataSet dataSet = DB.queryDataSet(
                        "ActivityNodeConfigPlugin_" + TABLE_NODE_CONF + "_query", new DBRoute("hr"),
                        "select fsetting,fnodenumber from " + TABLE_NODE_CONF + " where fid = ?",
                        new Object[] {Long.parseLong(saveValue)})) {
                        while (dataSet.hasNext()) {
                            Row row = dataSet.next();
                            getPageCache().put(TABLE_NODE_CONF_ID, saveValue);
                            getPageCache().put(TABLE_NODE_CONF_ITEM, row.getString(1));
                            saveValue = row.getString(0);
                        }
                    }
                }

                // The map is now either the settings themselves or what click returned, e.g.
                // {"nodeConfId":"100","isHRSSC":"false"}; in that case the next branch loads row
                // 100 and parses its fsetting instead.
                Map<String, String> saveValueMap =
                    (Map<String, String>) SerializationUtils.fromJsonString(saveValue, Map.class);
                if (!saveValueMap.isEmpty()) {
                    if (saveValueMap.containsKey(NODE_CONF_ID)) {
                        String id = saveValueMap.get(NODE_CONF_ID);
                        try (DataSet dataSet = DB.queryDataSet(
                            "ActivityNodeConfigPlugin_" + TABLE_NODE_CONF + "_query",
                            new DBRoute("hr"),
                            "select fsetting,fnodenumber from " + TABLE_NODE_CONF + " where fid = ?",
                            new Object[] {Long.parseLong(id)})) {
                            while (dataSet.hasNext()) {
                                Row row = dataSet.next();
                                getPageCache().put(TABLE_NODE_CONF_ID, id);
                                getPageCache().put(TABLE_NODE_CONF_ITEM, row.getString(1));
                                saveValue = row.getString(0);
                            }
                        }

                        saveValueMap = (Map<String, String>) SerializationUtils
                            .fromJsonString(saveValue, Map.class);
                    }

                    // Resolves the entity id of the saved task bill, using "0" when no
                    // bos_entityobject row matches.
                    HRBaseServiceHelper serviceHelper =
                        new HRBaseServiceHelper("bos_entityobject");
                    String entityId = Optional.ofNullable(serviceHelper
                        .queryOne("dentityid",
                            new QFilter[] {new QFilter("id", "=", saveValueMap.get(KEY_TASK_BILL))}))
                        .map(it -> it.getString("dentityid")).orElse("0");

                    // Init mode keeps the setValue calls of updatePage and those below from firing
                    // propertyChanged, so the dirty flag stays unset and updatePage does not run
                    // again and reset the restored pages.
                    getModel().beginInit();
                    // 生成表单初始化时需要刷新页面字段值
                    updatePage(entityId);

                    getModel().setValue(KEY_TASK_VALUE, saveValueMap.get(KEY_TASK_VALUE));
                    getModel().setValue(KEY_TASK_BILL, saveValueMap.get(KEY_TASK_BILL));

                    String schemeStr = saveValueMap.get(KEY_THEME);
                    // A JSON theme such as {"en_US":"Onboarding"} shows the entry for the current
                    // language, while the cache keeps the whole string; text that fails to parse
                    // is used as is for both.
                    try {
                        JSONObject schemeJson = JSONObject.parseObject(schemeStr);
                        getModel().setValue(KEY_THEME, schemeJson.getString(Lang.get().toString()));
                        getPageCache().put(THEME_CACHE_KEY, schemeStr);
                    } catch (Exception exception) {
                        getModel().setValue(KEY_THEME, saveValueMap.get(KEY_THEME));
                        getPageCache().put(THEME_CACHE_KEY, saveValueMap.get(KEY_THEME));
                    }

                    getModel().setValue(KEY_TERMINAL, saveValueMap.get(KEY_TERMINAL));
                    getModel().setValue(KEY_PC_PAGE, saveValueMap.get(KEY_PC_PAGE));
                    getModel().setValue(KEY_MOBILE_PAGE, saveValueMap.get(KEY_MOBILE_PAGE));
                    getModel().setValue(KEY_CHANNEL, saveValueMap.get(KEY_CHANNEL));
                    getModel().setValue(KEY_SSC_BILL, saveValueMap.get(KEY_SSC_BILL));
                    getModel().setValue(KEY_TASK_LEVEL, saveValueMap.get(KEY_TASK_LEVEL));
                    getModel().setValue(KEY_CIRCULATE, saveValueMap.get(KEY_CIRCULATE));
                    getModel().endInit();
                }
            }
        } catch (Exception exception) {
            LOGGER.error("error:", exception);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Every change marks the dialog dirty, including the page values that updatePage sets when
        // the bill changes.
        getPageCache().put(KEY_IS_CHANGED, "1");
        String propertyName = args.getProperty().getName();
        // A new task bill rebuilds both page lists from its dentityid, and a cleared bill empties
        // them.
        if (HRStringUtils.equals(KEY_TASK_BILL, propertyName)) {
            DynamicObject taskBill = (DynamicObject) getModel().getValue(KEY_TASK_BILL);
            if (null != taskBill) {
                String entityId = taskBill.getString("dentityid");
                updatePage(entityId);
            } else {
                updatePage(null);
            }
        } else if (HRStringUtils.equals(KEY_THEME, propertyName)) {
            // Only an emptied theme touches the cache, clearing it so OK saves no theme; typed
            // text leaves the cached theme as it was.
            ChangeData changeData = args.getChangeSet()[0];
            String newValue = (String) changeData.getNewValue();
            if (HRStringUtils.isEmpty(newValue)) {
                getPageCache().put(THEME_CACHE_KEY, "");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(ACTION_ID_THEME, actionId)) {
            // The picker returns its choice under customSubject; an empty or missing result leaves
            // field and cache unchanged.
            Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
            if (null != returnData && !returnData.isEmpty()) {
                String theme = returnData.get("customSubject");
                try {
                    // Same language rule as on restore: a JSON theme shows the current language's
                    // entry, and plain text is shown as it is.
                    JSONObject schemeJson = JSONObject.parseObject(theme);
                    getModel().setValue(KEY_THEME, schemeJson.getString(Lang.get().toString()));
                } catch (Exception exception) {
                    getModel().setValue(KEY_THEME, theme);
                }
                getPageCache().put(THEME_CACHE_KEY, theme);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes result closes the dialog; the dirty flag is reset first.
        if (HRStringUtils.equals(CALL_BACK_ID_IS_CHANGED, callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            getPageCache().put(KEY_IS_CHANGED, "0");
            this.getView().close();
        }
    }

    /**
     * Opens hrcs_actschemetheme modally with the current theme and entity number, and its close is
     * routed back to closedCallBack through ACTION_ID_THEME.
     */
    private void showTheme(String value, String entityNumber) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCloseCallBack(new CloseCallBack(this, ACTION_ID_THEME));
        parameter.setFormId("hrcs_actschemetheme");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setHasRight(true);
        parameter.getCustomParams().put("entityNumber", entityNumber);
        parameter.getCustomParams().put("FROM", "MSG");
        parameter.getCustomParams().put("value", value);
        parameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
        this.getView().showForm(parameter);
    }

    /**
     * Prefills a new configuration from the built-in activity; it only proceeds when customParams
     * is non-empty and the callback data carries no extAttrValue.
     */
    private void initProperty() {
        JSONArray params =
            (JSONArray) getView().getFormShowParameter().getCustomParam("customParams");
        JSONObject callbackData =
            (JSONObject) getView().getFormShowParameter().getCustomParam(KEY_CALL_BACK);
        LOGGER.info("Got custom params: {} and callbackData: {}.", params, callbackData);

        if (null == params || params.isEmpty()) {
            return;
        }

        if (null != callbackData && !callbackData.isEmpty()
            && null != callbackData.getJSONObject("extAttrValue")) {
            return;
        }

        // Takes the id of a built-in entry in customParams; 0 means none and stops the prefill.
        long activityId = params.stream().filter(Objects::nonNull).map(it -> (JSONObject) it)
            .filter(it -> it.getBooleanValue("builtIn")).map(it -> it.getLongValue("id")).findAny()
            .orElse(0L);
        LOGGER.info("Got activity id: {}.", activityId);
        if (0L == activityId) {
            return;
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activity");
        // Loads only the bizobj field of the activity, which gives the form model used below.
        DynamicObject item = serviceHelper.queryOne("bizobj", activityId);
        if (null == item) {
            LOGGER.info("Can not got hrcs_activity by id: {}.", activityId);
            return;
        }

        DynamicObject app = item.getDynamicObject("bizobj");
        String entityId = app.getString("dentityid");
        // 任务单据自动带出表单模型，设置流程设计器流程自动触发单据配置，默认选择任务单据
        getModel().setValue(KEY_TASK_BILL, app);
        // The SSC bill gets the same object as the task bill by default.
        getModel().setValue(KEY_SSC_BILL, app);
        updatePage(entityId);

        // 自动带出任务单据主题
        IFormView ideFormView = getView().getParentView().getParentView().getParentView();
        AbstractWorkflowDesignerPlugin idePlugin = DesignerModelUtil.getWorkflowDesignerPlugin(ideFormView);
        final GraphModel graphModel = idePlugin.getGraphModel();
        // Reads the cell properties of node_1, whose hr_scheme variable holds the activity scheme
        // reference in its default value.
        JSONObject processProperties = (JSONObject) JSON.toJSON(graphModel.getCellProperties("node_1"));
        LOGGER.info("Got process properties: {}.", processProperties);

        JSONArray variables = processProperties.getJSONObject("variableGroup")
            .getJSONArray("variables");
        String activitySchemeStr = variables.stream()
            .filter(it -> HRStringUtils.equals(((JSONObject) it).getString("name"), "hr_scheme"))
            .map(it -> ((JSONObject) it).getString("defaultvalue")).findAny().orElse("");
        // The value must have the form number$$version, e.g. "S001$$V2" splits into S001 and V2;
        // any other shape, including an empty string, skips the theme prefill.
        String[] activitySchemeArray = activitySchemeStr.split("\\$\\$");
        if (activitySchemeArray.length == 2) {
            LOGGER.info("Got activity scheme number: {} and version: {} and activity id: {}.",
                activitySchemeArray[0], activitySchemeArray[1], activityId);
            // Loads the scheme with only its entry task themes, then uses the first actinfo of the
            // first entry.
            DynamicObject activitySchemeItem = ActivitySchemeServiceHelper
                .getByNumberAndVersionAndActivityId("actschemeentry.tasktheme",
                    activitySchemeArray[0], activitySchemeArray[1], activityId);
            if (null != activitySchemeItem
                && !activitySchemeItem.getDynamicObjectCollection("actschemeentry").isEmpty()) {
                DynamicObject actSchemeEntry = activitySchemeItem
                    .getDynamicObjectCollection("actschemeentry").get(0);
                DynamicObjectCollection actInfos = actSchemeEntry
                    .getDynamicObjectCollection("actinfo");
                if (!actInfos.isEmpty()) {
                    String taskTheme = actInfos.get(0).getString("tasktheme");
                    try {
                        // Same language handling as on restore, and the full task theme string
                        // goes to the cache for saving.
                        JSONObject schemeJson = JSONObject.parseObject(taskTheme);
                        getModel().setValue(KEY_THEME, schemeJson.getString(Lang.get().toString()));
                    } catch (Exception exception) {
                        getModel().setValue(KEY_THEME, taskTheme);
                    }
                    getPageCache().put(THEME_CACHE_KEY, taskTheme);
                    LOGGER.info("Got theme: {}.", taskTheme);
                } else {
                    LOGGER.info("Can not got act info.");
                }
            } else {
                LOGGER.info("Can not got theme.");
            }
        }
    }

    private void updatePage(String entityId) {
        // An empty entity id clears both combos and their values, so no stale page of an earlier
        // bill stays selected.
        if (HRStringUtils.isEmpty(entityId)) {
            ((ComboEdit) getControl(KEY_PC_PAGE)).setComboItems(new ArrayList<>());
            getModel().setValue(KEY_PC_PAGE, null);

            ((ComboEdit) getControl(KEY_MOBILE_PAGE)).setComboItems(new ArrayList<>());
            getModel().setValue(KEY_MOBILE_PAGE, null);
        } else {
            // Loads every form design bound to the entity, except print models.
            QFilter[] filters = {new QFilter("basedatafield", "=", entityId),
                new QFilter("modeltype", "!=", "PrintModel")};
            DesignerMetaDao designerMetaDao = new DesignerMetaDao();
            DynamicObject[] items = designerMetaDao.getFormDesignMeta("id,name,number,modeltype", filters);
            // The PC list takes every model type not starting with "Mob", and its first entry
            // becomes the default.
            List<ComboItem> pcPages =
                Arrays.stream(items).filter(it -> !it.getString("modeltype").startsWith("Mob"))
                    .map(it -> new ComboItem(new LocaleString(it.getString("name")), it.getString("id")))
                    .collect(Collectors.toList());
            ((ComboEdit) getControl(KEY_PC_PAGE)).setComboItems(pcPages);
            if (!pcPages.isEmpty()) {
                getModel().setValue(KEY_PC_PAGE, pcPages.get(0).getValue());
            } else {
                getModel().setValue(KEY_PC_PAGE, null);
            }

            // The mobile list takes Mob* models plus BillFormModel and BaseFormModel, so a bill or
            // base form appears in both lists; its first entry becomes the default.
            List<ComboItem> mobilePages = Lists.newArrayListWithExpectedSize(items.length);
            Arrays.stream(items).forEach(it -> {
                if (it.getString("modeltype").startsWith("Mob")) {
                    mobilePages.add(new ComboItem(new LocaleString(it.getString("name")), it.getString("id")));
                } else if ("BillFormModel".equals(it.getString("modeltype")) || "BaseFormModel".equals(it.getString("modeltype"))) {
                    mobilePages.add(new ComboItem(new LocaleString(it.getString("name")), it.getString("id")));
                }
            });
            ((ComboEdit) getControl(KEY_MOBILE_PAGE)).setComboItems(mobilePages);
            if (!mobilePages.isEmpty()) {
                getModel().setValue(KEY_MOBILE_PAGE, mobilePages.get(0).getValue());
            } else {
                getModel().setValue(KEY_MOBILE_PAGE, null);
            }
        }

        // Both controls are refreshed so the client shows the new combo items and values.
        getView().updateView(KEY_PC_PAGE);
        getView().updateView(KEY_MOBILE_PAGE);
    }
}
