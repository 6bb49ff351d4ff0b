package kd.hr.hrcs.bussiness.service.coordination;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.hr.ruleengine.controls.DecisionTable;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableInfo;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.coordination.HRRuleConfigBean;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 协作规则方案服务：方案、业务对象字段与每个字段规则的加载、校验与保存
 */
public final class RuleSchService {

    /** 协作规则方案 */
    public static final String RULE_SCH = "hrcs_coordrulesch";
    /** 方案中每个字段的规则 */
    public static final String FIELD_RULE = "hrcs_coordschfieldrule";
    /** 规则方案页面中规则区的字段 */
    static final String[] RULE_FIELDS = {"isuserule", "rulepolicytype", "isusedefvalue", "isuseold", "useoldtype",
        "defaultresultjson", "tablehead", "tablebody"};
    static final String[] RULE_ENTRIES = {"setvalueruleentry", "useoldruleentry"};
    static final String[] RULE_COLUMNS = {"rulenumber", "rulename", "filtercondition", "filterresult"};

    private static final String SNAPSHOT = "ruleSnapshot";
    private static final String LAST_POLICY_TYPE = "lastPolicyType";
    private static final String SET_PANEL = "ruleadvconap";
    private static final String TABLE_PANEL = "flexpanelap6";

    private RuleSchService() {
    }

    /** The column of a rule entry: the keep-old entry prefixes its columns with "old". */
    static String column(String entryKey, String column) {
        return "useoldruleentry".equals(entryKey) ? "old" + column : column;
    }

    private static boolean has(IDataModel model, String key) {
        return model.getProperty(key) != null;
    }

    public static DecisionTable getDecisionTable(IFormView view) {
        return view.getControl("decisiontableap");
    }

    public static Long getSceneId(IFormView view) {
        DynamicObject scene = (DynamicObject) view.getModel().getValue("scene");
        return scene == null ? null : scene.getLong("id");
    }

    /** The business field of a field node of the tree, or null (a group node or no node). */
    public static DynamicObject getField(long fieldId, IFormView view) {
        return new HRBaseServiceHelper("hrcs_coordbizfield").loadSingle(fieldId);
    }

    /** The result param number of a field in the scene: its number and its group's alias. */
    public static String getParam(DynamicObject field) {
        return field.getString("number") + "_" + field.getString("group.alias");
    }

    public static DynamicObject getBizObj(String number) {
        DynamicObject[] objs = new HRBaseServiceHelper("hrcs_coordbizobject").load(new QFilter[] {new QFilter("number", "=", number)});
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject getRuleSch(Long id) {
        return new HRBaseServiceHelper(RULE_SCH).loadSingle(id);
    }

    public static DynamicObject[] getRuleSch(List<Long> ids) {
        return new HRBaseServiceHelper(RULE_SCH).load("id,createorg", new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** The stored rule of one field of a scheme, or null. */
    public static DynamicObject getFieldRule(Long ruleSchId, Long fieldId) {
        if (ruleSchId == null || ruleSchId == 0L || fieldId == null) {
            return null;
        }
        DynamicObject[] rows = new HRBaseServiceHelper(FIELD_RULE).load(new QFilter[] {
            new QFilter("rulesch", "=", ruleSchId), new QFilter("field", "=", fieldId)});
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * 业务对象、场景：新建时取显示参数中的业务对象编码
     */
    public static void initObjAndScene(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getValue("coordbizobject") == null) {
            String number = (String) view.getFormShowParameter().getCustomParam("coordbizobject");
            if (HRStringUtils.isEmpty(number)) {
                return;
            }
            model.setValue("coordbizobject", getBizObj(number));
        }
        DynamicObject bizObj = (DynamicObject) model.getValue("coordbizobject");
        if (bizObj == null) {
            return;
        }
        model.setValue("scene", bizObj.get("policyscene"));
        Long sceneId = getSceneId(view);
        if (sceneId != null) {
            refreshFilterMap(view, sceneId, false);
        }
    }

    /**
     * 规则控件的范围过滤：场景、管控策略与创建组织，存入页面缓存 filterMap
     */
    public static Map<String, String> refreshFilterMap(IFormView view, long sceneId, boolean flag) {
        IDataModel model = view.getModel();
        Map<String, String> filterMap = new LinkedHashMap<>();
        filterMap.put("sceneId", String.valueOf(sceneId));
        if (has(model, "ctrlstrategy") && model.getValue("ctrlstrategy") != null) {
            filterMap.put("ctrlstrategy", String.valueOf(model.getValue("ctrlstrategy")));
        }
        DynamicObject org = has(model, "createorg") ? (DynamicObject) model.getValue("createorg") : null;
        if (org != null) {
            filterMap.put("createorg", String.valueOf(org.getPkValue()));
        }
        view.getPageCache().put("filterMap", SerializationUtils.toJsonString(filterMap));
        return filterMap;
    }

    /** The scene's input params allowed in conditions, numbers joined by ",". */
    public static String getParamKeys(IFormView view, Long sceneId) {
        DynamicObject scene = sceneId == null ? null : new HRBaseServiceHelper("brm_scene").loadSingle(sceneId);
        if (scene == null) {
            return "";
        }
        return scene.getDynamicObjectCollection("inputparamentry").stream()
            .map(p -> p.getString("inputnumber")).collect(Collectors.joining(","));
    }

    /** Target filter of a plain field's result control: its param and the targets it may take. */
    public static Map<String, String> getTargetFilterMap(DynamicObject field) {
        Object targets = field.get("targets");
        if (targets == null || targets instanceof Collection && ((Collection<?>) targets).isEmpty()) {
            return null;
        }
        String value = targets instanceof Collection ? ((Collection<?>) targets).stream()
            .map(t -> t instanceof DynamicObject ? String.valueOf(((DynamicObject) t).get("fbasedataid_id")) : String.valueOf(t))
            .collect(Collectors.joining(",")) : targets instanceof DynamicObject
                ? String.valueOf(((DynamicObject) targets).getPkValue()) : targets.toString();
        Map<String, String> map = new LinkedHashMap<>();
        map.put(getParam(field), value);
        return map;
    }

    public static String buildDefaultResultsJson(DynamicObject field) {
        String type = field.getString("fieldtype");
        JSONObject param = resultParam(field.getString("name"), getParam(field), "dynamicobject".equals(type) ? "dynamicObject" : type);
        if ("dynamicobject".equals(type)) {
            param.put("data", field.getString("group.number"));
        }
        return new JSONArray().fluentAdd(param).toJSONString();
    }

    public static String buildDefaultResultsJson(String name, String number, String type) {
        return new JSONArray().fluentAdd(resultParam(name, number, type)).toJSONString();
    }

    private static JSONObject resultParam(String name, String number, String type) {
        JSONObject param = new JSONObject(true);
        param.put("index", 1);
        param.put("number", number);
        param.put("name", name);
        param.put("type", type);
        return param;
    }

    public static HRRuleConfigBean getRule(IFormView view, String entryKey, Integer row) {
        if (row == null) {
            return null;
        }
        DynamicObject entry = view.getModel().getEntryEntity(entryKey).get(row);
        HRRuleConfigBean rule = new HRRuleConfigBean();
        rule.setRuleNumber(entry.getString(column(entryKey, "rulenumber")));
        rule.setRuleName(entry.getString(column(entryKey, "rulename")));
        rule.setFilterCondition(entry.getString(column(entryKey, "filtercondition")));
        rule.setFilterResult(entry.getString(column(entryKey, "filterresult")));
        rule.setSceneId(getSceneId(view));
        return rule;
    }

    /**
     * 规则设置页面返回：同编码的规则行更新，否则新增一行
     */
    public static void closeCallBack(IFormView view, String entryKey, Object returnData) {
        if (returnData == null) {
            return;
        }
        HRRuleConfigBean rule = returnData instanceof HRRuleConfigBean ? (HRRuleConfigBean) returnData
            : JSON.parseObject(JSON.toJSONString(returnData), HRRuleConfigBean.class);
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        int row = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (HRStringUtils.equals(rows.get(i).getString(column(entryKey, "rulenumber")), rule.getRuleNumber())) {
                row = i;
            }
        }
        if (row < 0) {
            row = model.createNewEntryRow(entryKey);
        }
        model.setValue(column(entryKey, "rulenumber"), rule.getRuleNumber(), row);
        model.setValue(column(entryKey, "rulename"), rule.getRuleName(), row);
        model.setValue(column(entryKey, "filtercondition"), rule.getFilterCondition(), row);
        model.setValue(column(entryKey, "filterresult"), rule.getFilterResult(), row);
    }

    /**
     * 校验启用的规则：决策表需有结果参数和数据行，规则集需有规则
     */
    public static boolean validateRule(IFormView view) {
        IDataModel model = view.getModel();
        if (has(model, "isuserule") && !Boolean.TRUE.equals(model.getValue("isuserule"))) {
            return true;
        }
        String policyType = (String) model.getValue("rulepolicytype");
        if ("decision_table".equals(policyType)) {
            DecisionTableInfo info = new DecisionTableInfo();
            info.setTableHeadString(getDecisionTable(view).getTableHead());
            info.setTableBodyString(getDecisionTable(view).getTableBody());
            if (info.getTableHead() == null || info.getTableHead().getResultParams() == null
                || info.getTableHead().getResultParams().isEmpty() || info.getTableBody() == null || info.getTableBody().isEmpty()) {
                view.showErrorNotification(ResManager.loadKDString("请配置决策表的参数和数据。", "RuleSchService_0", "hrmp-hrcs-business"));
                return false;
            }
        } else if ("decision_set".equals(policyType) && model.getEntryEntity("setvalueruleentry").isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("请设置应用规则。", "RuleSchService_1", "hrmp-hrcs-business"));
            return false;
        }
        return true;
    }

    /**
     * 切换策略类型：另一种策略已有内容时先确认
     */
    public static void properChangedByPolicyType(IFormView view, String newPolicyType) {
        if (Boolean.TRUE.toString().equals(view.getPageCache().get("initPolicyType"))) {
            view.getPageCache().remove("initPolicyType");
            showPolicyPanel(view, newPolicyType);
            return;
        }
        String oldPolicyType = view.getPageCache().get(LAST_POLICY_TYPE);
        if (oldPolicyType != null && !oldPolicyType.equals(newPolicyType) && hasPolicyContent(view, oldPolicyType)) {
            view.showConfirm(ResManager.loadKDString("切换策略类型将清空已设置的规则，是否继续？", "RuleSchService_2", "hrmp-hrcs-business"),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("rulepolicytype"));
            return;
        }
        showPolicyPanel(view, newPolicyType);
    }

    public static void confirmCallBackByPolicyType(IFormView view, MessageBoxResult result) {
        IDataModel model = view.getModel();
        String oldPolicyType = view.getPageCache().get(LAST_POLICY_TYPE);
        if (MessageBoxResult.Yes.equals(result)) {
            if ("decision_table".equals(oldPolicyType)) {
                getDecisionTable(view).setValueAndUpdateControl(null);
                model.setValue("tablehead", null);
                model.setValue("tablebody", null);
            } else {
                model.deleteEntryData("setvalueruleentry");
            }
            showPolicyPanel(view, (String) model.getValue("rulepolicytype"));
        } else {
            model.beginInit();
            model.setValue("rulepolicytype", oldPolicyType);
            model.endInit();
        }
    }

    private static boolean hasPolicyContent(IFormView view, String policyType) {
        if ("decision_table".equals(policyType)) {
            return HRStringUtils.isNotEmpty(getDecisionTable(view).getTableHead());
        }
        return !view.getModel().getEntryEntity("setvalueruleentry").isEmpty();
    }

    private static void showPolicyPanel(IFormView view, String policyType) {
        boolean table = "decision_table".equals(policyType);
        view.setVisible(table, TABLE_PANEL);
        view.setVisible(!table, SET_PANEL);
        if (policyType == null) {
            view.getPageCache().remove(LAST_POLICY_TYPE);
        } else {
            view.getPageCache().put(LAST_POLICY_TYPE, policyType);
        }
    }

    /**
     * 加载方案中一个字段的规则到规则区：有规则时查看，无规则时直接编辑
     */
    public static void intRuleFlex(IFormView view, String fieldNodeId, Long ruleSchId) {
        IDataModel model = view.getModel();
        Long fieldId = fieldNodeId == null || !fieldNodeId.matches("\\d+") ? null : Long.valueOf(fieldNodeId);
        DynamicObject rule = getFieldRule(ruleSchId, fieldId);
        model.beginInit();
        for (String key : RULE_FIELDS) {
            Object value = rule == null ? null : rule.get(key);
            model.setValue(key, value == null && key.startsWith("isuse") ? Boolean.FALSE : value);
        }
        for (String entryKey : RULE_ENTRIES) {
            model.deleteEntryData(entryKey);
            if (rule != null) {
                for (DynamicObject stored : rule.getDynamicObjectCollection(entryKey)) {
                    int row = model.createNewEntryRow(entryKey);
                    for (String col : RULE_COLUMNS) {
                        model.setValue(column(entryKey, col), stored.get(column(entryKey, col)), row);
                    }
                }
            }
        }
        model.endInit();
        boolean useRule = Boolean.TRUE.equals(model.getValue("isuserule"));
        view.setVisible(useRule, "rulecontainer");
        view.setVisible(Boolean.TRUE.equals(model.getValue("isusedefvalue")), "defvaluecontainer");
        view.setVisible(Boolean.TRUE.equals(model.getValue("isuseold")), "useoldcontainer");
        view.setVisible("1".equals(model.getValue("useoldtype")), "useoldadvconap");
        showPolicyPanel(view, (String) model.getValue("rulepolicytype"));

        DefaultResult defaultResult = view.getControl("defaultresult");
        defaultResult.setValueAndUpdateControl((String) model.getValue("defaultresultjson"));
        String filterMap = view.getPageCache().get("filterMap");
        if (filterMap != null) {
            defaultResult.setFilterMap(JSON.parseObject(filterMap, Map.class));
        }
        DecisionTableInfo info = new DecisionTableInfo();
        info.setTableHeadString((String) model.getValue("tablehead"));
        info.setTableBodyString((String) model.getValue("tablebody"));
        getDecisionTable(view).setValueAndUpdateControl(SerializationUtils.toJsonString(info));

        boolean hasRule = rule != null;
        String state = hasRule ? "VIEW" : "EDIT";
        view.setVisible(hasRule, "rulemodify");
        view.setVisible(!hasRule, "rulesave", "rulecancel", "ruletoolbar", "oldruletoolbar");
        view.setEnable(!hasRule, "ruleinfo");
        defaultResult.setPageState(state);
        getDecisionTable(view).setPageState(state);
        view.getPageCache().put("hasRuleContent", String.valueOf(hasRule));
        view.getPageCache().put("defaultResultState", state);
        view.getPageCache().put("MODIFY_TAG", Boolean.FALSE.toString());
        if (view.getPageCache().get("ruleDateFormat") == null) {
            view.getPageCache().put("ruleDateFormat", "yyyy-MM-dd");
        }
    }

    /** The rule area as it is now: rule fields, rule rows and the values of the rule controls. */
    private static String snapshot(IFormView view) {
        IDataModel model = view.getModel();
        JSONObject snap = new JSONObject(true);
        for (String key : RULE_FIELDS) {
            snap.put(key, model.getValue(key));
        }
        for (String entryKey : RULE_ENTRIES) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : model.getEntryEntity(entryKey)) {
                List<Object> values = new ArrayList<>();
                for (String col : RULE_COLUMNS) {
                    values.add(row.get(column(entryKey, col)));
                }
                rows.add(values);
            }
            snap.put(entryKey, rows);
        }
        DefaultResult defaultResult = view.getControl("defaultresult");
        snap.put("defaultresult", defaultResult.getValue());
        snap.put("tablehead", getDecisionTable(view).getTableHead());
        snap.put("tablebody", getDecisionTable(view).getTableBody());
        return snap.toJSONString();
    }

    /** True when the rule area differs from what was last loaded or saved. */
    public static boolean isChange(IFormView view) {
        String saved = view.getPageCache().get(SNAPSHOT);
        return saved != null && !saved.equals(snapshot(view));
    }

    public static void resetBizChanged(IFormView view) {
        DynamicObject data = view.getModel().getDataEntity(true);
        data.getDataEntityState().setBizChanged(false);
        for (String entryKey : RULE_ENTRIES) {
            for (DynamicObject row : data.getDynamicObjectCollection(entryKey)) {
                row.getDataEntityState().setBizChanged(false);
            }
        }
        view.getPageCache().put(SNAPSHOT, snapshot(view));
    }

    /**
     * 提交校验：业务对象的必录字段没有启用规则的方案编码
     */
    public static Set<String> getSubmitMsgSet(List<Long> ruleSchIds) {
        Set<String> numbers = new LinkedHashSet<>();
        for (Long id : ruleSchIds) {
            DynamicObject sch = getRuleSch(id);
            DynamicObject bizObj = sch == null ? null : sch.getDynamicObject("coordbizobject");
            if (bizObj == null) {
                continue;
            }
            for (DynamicObject group : bizObj.getDynamicObjectCollection("fieldgroupentry")) {
                for (DynamicObject field : group.getDynamicObjectCollection("fieldentry")) {
                    if (!field.getBoolean("ismustinput")) {
                        continue;
                    }
                    DynamicObject rule = getFieldRule(id, field.getLong("id"));
                    if (rule == null || !rule.getBoolean("isuserule")) {
                        numbers.add(sch.getString("number"));
                    }
                }
            }
        }
        return numbers;
    }
}
