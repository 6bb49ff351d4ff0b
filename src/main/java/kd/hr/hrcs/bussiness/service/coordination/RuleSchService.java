/*
 * Static helpers behind the coordination rule scheme and handling strategy forms. They resolve the
 * business object and scene and build per-organization base-data filters, cached under filterMap.
 * They fill and check the rule area, a rule set or a decision table; switch policy types through a
 * confirm dialog; and load one field's stored rule into the area. column and setRule map the
 * keep-old entry's old-prefixed columns. resetBizChanged stores a JSON snapshot that isChange
 * compares against, so isChange stays false until a snapshot exists.
 */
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
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.hr.ruleengine.controls.DecisionTable;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableInfo;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.coordination.HRRuleConfigBean;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 协作规则方案/协作处理策略的规则服务
 */
public final class RuleSchService {
    /**
     * The two values of rulepolicytype: a decision table, or a rule set.
     */
    private static final String POLICY_TABLE = "decision_table";
    private static final String POLICY_SET = "decision_set";
    /**
     * Key of the decision table control on the form.
     */
    private static final String DECISION_TABLE = "decisiontableap";
    /** 协作规则方案 */
    public static final String RULE_SCH = "hrcs_coordrulesch";
    /** 方案中每个字段的规则 */
    public static final String FIELD_RULE = "hrcs_coordschfieldrule";
    /** 规则方案页面中规则区的字段 */
    static final String[] RULE_FIELDS = {"isuserule", "rulepolicytype", "isusedefvalue", "isuseold", "useoldtype",
        "defaultresultjson", "tablehead", "tablebody"};
    /**
     * The set-value rules and the keep-old rules; the latter's columns carry the old prefix.
     */
    static final String[] RULE_ENTRIES = {"setvalueruleentry", "useoldruleentry"};
    /**
     * Base column names of a rule row, mapped per entry by column().
     */
    static final String[] RULE_COLUMNS = {"rulenumber", "rulename", "filtercondition", "filterresult"};
    /**
     * Page-cache key of the rule-area snapshot taken at the last load or save.
     */
    private static final String SNAPSHOT = "ruleSnapshot";

    private RuleSchService() {
    }

    /**
     * 按编码取协作业务对象
     */
    public static DynamicObject getBizObj(String bizObjNumber) {
        // Returns the first match, or null when no business object has that number.
        DynamicObject[] rows = BusinessDataServiceHelper.load("hrcs_coordbizobject", "id,number,name,scene,policyscene",
                new QFilter[] {new QFilter("number", "=", bizObjNumber)});
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * 取页面自定义参数，为空时取父页面的
     */
    public static String getShowFormParam(IFormView view, String key) {
        // An empty value falls back to the parent page's parameter under the same key; with no
        // parent page the empty value is returned.
        String value = (String) ObjectConverter.convert(view.getFormShowParameter().getCustomParam(key), String.class, true);
        if (StringUtils.isEmpty(value) && view.getParentViewNoPlugin() != null) {
            value = (String) ObjectConverter.convert(view.getParentViewNoPlugin().getFormShowParameter().getCustomParam(key), String.class, true);
        }
        return value;
    }

    /**
     * 按控制策略重建规则控件的基础资料过滤：业务对象的每个实体分组（别名）限定为创建组织可用的数据，
     * 控制策略为空或全局共享（5）时不限定。过滤存入页面缓存filterMap；flag为false时同时设置到决策表。
     */
    public static Map<String, String> refreshFilterMap(IFormView view, long sceneId, boolean flag) {
        Map<String, String> filterMap = new LinkedHashMap<>();
        DynamicObject data = view.getModel().getDataEntity();
        String ctrlStrategy = data.getString("ctrlstrategy");
        // Reads org.id when the entity has an org property, otherwise createorg.id.
        long orgId = data.getLong(data.containsProperty("org") ? "org.id" : "createorg.id");
        DynamicObject bizObj = data.getDynamicObject("coordbizobject");
        // No filters are built when the business object or organization is missing, or the
        // strategy is empty or 5; the empty map is still cached and returned.
        if (bizObj != null && orgId != 0L && StringUtils.isNotEmpty(ctrlStrategy) && !"5".equals(ctrlStrategy)) {
            for (DynamicObject group : bizObj.getDynamicObjectCollection("fieldgroupentry")) {
                // Only groups of type 1 get a filter, keyed by alias and built from the group
                // number for the organization.
                if ("1".equals(group.getString("grouptype"))) {
                    filterMap.put(group.getString("alias"), BaseDataServiceHelper.getBaseDataFilter(group.getString("groupnumber"), orgId).toString());
                }
            }
        }
        // Always overwrites the cached map, so a map from an earlier organization or object is
        // never left behind.
        view.getPageCache().put("filterMap", SerializationUtils.toJsonString(filterMap));
        // When flag is true, only the cache and the returned map are updated.
        if (!flag) {
            getDecisionTable(view).setFilterMap(filterMap);
        }
        return filterMap;
    }

    /**
     * 决策表控件显示单据（或其策略）的表头和表体
     */
    public static void initDecisionTable(DynamicObject policy, IFormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        String head = data.getString("tablehead");
        String body = data.getString("tablebody");
        // The form's own head takes priority; only when it is empty are both head and body taken
        // from the policy, so a form body is never paired with a policy head.
        if (StringUtils.isEmpty(head) && policy != null) {
            head = policy.getString("tablehead");
            body = policy.getString("tablebody");
        }
        DecisionTable table = getDecisionTable(view);
        table.setTableHead(head);
        table.setTableBody(body);
    }

    /**
     * 分录为空时由策略的规则（ruleentry：number、name、condition、result）填充
     */
    public static void initRuleEntry(IFormView view, String entryKey, DynamicObject policy) {
        IDataModel model = view.getModel();
        // Only an empty entry is filled: a single existing row, or a null policy, leaves the entry
        // untouched.
        if (policy == null || model.getEntryRowCount(entryKey) > 0) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (DynamicObject rule : policy.getDynamicObjectCollection("ruleentry")) {
            // createNewEntryRow returns the new row's index, which picks it out of the entry
            // collection.
            DynamicObject row = rows.get(model.createNewEntryRow(entryKey));
            setRule(row, rule.getString("number"), rule.getString("name"), rule.getString("condition"), rule.getString("result"));
        }
    }

    /**
     * 保存/提交前校验规则：规则集的每条规则须有条件和结果，决策表的每行须有结果
     */
    public static boolean validateRule(IFormView view) {
        IDataModel model = view.getModel();
        String msg = null;
        // The table check reads the control rather than the model, so edits still on screen are
        // what get validated.
        if (POLICY_TABLE.equals(model.getValue("rulepolicytype"))) {
            msg = validateTable(getDecisionTable(view));
        } else {
            // Only set-value rows are checked; the first row missing a condition or a result stops
            // the loop and its rule number is named.
            for (DynamicObject row : model.getEntryEntity("setvalueruleentry")) {
                if (StringUtils.isEmpty(row.getString("filtercondition")) || StringUtils.isEmpty(row.getString("filterresult"))) {
                    msg = String.format(ResManager.loadKDString("规则“%s”的条件或结果未设置。", "RuleSchService_0", "hrmp-hrcs-business"), row.getString("rulenumber"));
                    break;
                }
            }
        }
        if (msg != null) {
            // Shows the message and returns false so the caller can stop the save or submit.
            view.showErrorNotification(msg);
            return false;
        }
        return true;
    }

    private static String validateTable(DecisionTable table) {
        // An empty body has no rows, so there is nothing to check.
        if (StringUtils.isEmpty(table.getTableBody())) {
            return null;
        }
        List<String> results = new ArrayList<>();
        // Result columns are the head entries of type result, and each one's key names a property
        // in every body row. An empty head parses as [], so no column is checked.
        for (Object col : JSON.parseArray(StringUtils.isEmpty(table.getTableHead()) ? "[]" : table.getTableHead())) {
            if ("result".equals(((JSONObject) col).getString("type"))) {
                results.add(((JSONObject) col).getString("key"));
            }
        }
        JSONArray body = JSON.parseArray(table.getTableBody());
        for (int i = 0; i < body.size(); i++) {
            for (String key : results) {
                // Example: head [{key:r1,type:result}] with body [{r1:x},{}] fails on the second
                // row and reports row 2.
                if (StringUtils.isEmpty(body.getJSONObject(i).getString(key))) {
                    return String.format(ResManager.loadKDString("决策表第%s行的结果未设置。", "RuleSchService_1", "hrmp-hrcs-business"), i + 1);
                }
            }
        }
        return null;
    }

    public static DecisionTable getDecisionTable(IFormView view) {
        return view.getControl(DECISION_TABLE);
    }

    /**
     * 切换规则策略类型：另一类型已有规则时先确认（rulepolicytype），否则直接切换面板
     */
    public static void properChangedByPolicyType(IFormView view, String newPolicyType) {
        // initPolicyType set to "true" marks a change made while loading; the flag is used up once
        // and only the panel is switched.
        if (Boolean.TRUE.toString().equals(view.getPageCache().get("initPolicyType"))) {
            view.getPageCache().remove("initPolicyType");
            showPolicyPanel(view, newPolicyType);
            return;
        }
        // Checks the rules of the type being left: moving to the table checks the set-value rows,
        // and moving away checks for a non-empty table body.
        boolean hasRules = POLICY_TABLE.equals(newPolicyType) ? view.getModel().getEntryRowCount("setvalueruleentry") > 0
                : StringUtils.isNotEmpty(getDecisionTable(view).getTableBody()) && !JSON.parseArray(getDecisionTable(view).getTableBody()).isEmpty();
        if (hasRules) {
            // The listener id rulepolicytype identifies this dialog when its answer comes back.
            view.showConfirm(ResManager.loadKDString("切换规则策略类型将清空已设置的规则，是否继续？", "RuleSchService_2", "hrmp-hrcs-business"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("rulepolicytype"));
        } else {
            showPolicyPanel(view, newPolicyType);
        }
    }

    /**
     * 确认则清空原类型的规则并切换面板，否则恢复原类型
     */
    public static void confirmCallBackByPolicyType(IFormView view, MessageBoxResult result) {
        IDataModel model = view.getModel();
        // By this point the model already holds the newly chosen type.
        String newPolicyType = (String) model.getValue("rulepolicytype");
        if (MessageBoxResult.Yes.equals(result)) {
            if (POLICY_TABLE.equals(newPolicyType)) {
                // Yes clears the old type's rules, both in the control and in the model.
                model.deleteEntryData("setvalueruleentry");
            } else {
                getDecisionTable(view).setTableHead(null);
                getDecisionTable(view).setTableBody(null);
                model.setValue("tablehead", null);
                model.setValue("tablebody", null);
            }
            showPolicyPanel(view, newPolicyType);
        } else {
            // No reverts inside beginInit/endInit so the change is written as initialisation. Any
            // type other than decision_table reverts to decision_table, and decision_table reverts
            // to decision_set.
            model.beginInit();
            model.setValue("rulepolicytype", POLICY_TABLE.equals(newPolicyType) ? POLICY_SET : POLICY_TABLE);
            model.endInit();
            view.updateView("rulepolicytype");
        }
    }

    private static void showPolicyPanel(IFormView view, String policyType) {
        // flexpanelap6 is shown for the table type and ruleadvconap for any other type, so exactly
        // one of them is visible.
        view.setVisible(POLICY_TABLE.equals(policyType), "flexpanelap6");
        view.setVisible(!POLICY_TABLE.equals(policyType), "ruleadvconap");
    }

    /**
     * 规则设置页面返回的规则写入分录：同编码的行更新，否则新增一行
     */
    public static void closeCallBack(IFormView view, String entryKey, Object returnData) {
        // A dialog closed without data changes nothing.
        if (returnData == null) {
            return;
        }
        // Data that is not already a bean goes through JSON to become an HRRuleConfigBean.
        HRRuleConfigBean rule = returnData instanceof HRRuleConfigBean ? (HRRuleConfigBean) returnData
                : JSON.toJavaObject((JSON) JSON.toJSON(returnData), HRRuleConfigBean.class);
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        DynamicObject row = null;
        // The scan does not stop at a match, so when rule numbers repeat, the last matching row is
        // updated.
        for (DynamicObject r : rows) {
            if (StringUtils.equals(rule.getRuleNumber(), r.getString(column(entryKey, "rulenumber")))) {
                row = r;
            }
        }
        if (row == null) {
            // When no row matches, a new row is appended.
            row = rows.get(model.createNewEntryRow(entryKey));
        }
        setRule(row, rule.getRuleNumber(), rule.getRuleName(), rule.getFilterCondition(), rule.getFilterResult());
        view.updateView(entryKey);
    }

    private static void setRule(DynamicObject row, String number, String name, String condition, String result) {
        // An entry type with an oldrulenumber property is the keep-old entry, so all columns get
        // the old prefix; the name is written only where the entry has that column.
        String prefix = row.getDynamicObjectType().getProperty("oldrulenumber") != null ? "old" : "";
        row.set(prefix + "rulenumber", number);
        if (row.getDynamicObjectType().getProperty(prefix + "rulename") != null) {
            row.set(prefix + "rulename", name);
        }
        row.set(prefix + "filtercondition", condition);
        row.set(prefix + "filterresult", result);
    }

    public static Long getSceneId(IFormView view) {
        DynamicObject scene = (DynamicObject) view.getModel().getValue("scene");
        // Null when no scene is set; otherwise the scene's id.
        return scene == null ? null : scene.getLong("id");
    }

    /**
     * 分录行的规则；row为空（新增规则）时返回null
     */
    public static HRRuleConfigBean getRule(IFormView view, String entryKey, Integer row) {
        // A null row means a new rule is being added, so no bean is built.
        if (row == null) {
            return null;
        }
        DynamicObject r = view.getModel().getEntryEntity(entryKey).get(row);
        HRRuleConfigBean rule = new HRRuleConfigBean();
        rule.setRuleNumber(r.getString(column(entryKey, "rulenumber")));
        // In entries without a rulename column, the rule number stands in as the name.
        rule.setRuleName(r.getDynamicObjectType().getProperty(column(entryKey, "rulename")) != null ? r.getString(column(entryKey, "rulename")) : r.getString(column(entryKey, "rulenumber")));
        rule.setSceneId(getSceneId(view));
        rule.setFilterCondition(r.getString(column(entryKey, "filtercondition")));
        rule.setFilterResult(r.getString(column(entryKey, "filterresult")));
        return rule;
    }

    /**
     * 规则结果控件的默认结果：一个待填写的结果参数
     */
    public static String buildDefaultResultsJson(String label, String key, String type) {
        // true keeps insertion order, so the result object always serializes as param, label,
        // type, value.
        JSONObject result = new JSONObject(true);
        result.put("param", key);
        result.put("label", label);
        result.put("type", type);
        result.put("value", "");
        JSONObject json = new JSONObject();
        // The result is {"results":[{"param":...,"label":...,"type":...,"value":""}]}.
        json.put("results", new JSONArray().fluentAdd(result));
        return json.toJSONString();
    }

    /**
     * 条件控件可选的参数：业务对象各分组的“别名.分组编码”，逗号分隔
     */
    public static String getParamKeys(IFormView view, Long sceneId) {
        // Example: groups with alias a and number g1, then alias b and number g2, give
        // "a.g1,b.g2"; a form with no business object gives an empty string.
        DynamicObject bizObj = view.getModel().getDataEntity().getDynamicObject("coordbizobject");
        List<String> keys = new ArrayList<>();
        if (bizObj != null) {
            for (DynamicObject group : bizObj.getDynamicObjectCollection("fieldgroupentry")) {
                keys.add(group.getString("alias") + "." + group.getString("groupnumber"));
            }
        }
        return String.join(",", keys);
    }

    /**
     * 按id取协作处理策略
     */
    public static DynamicObject[] getStrategy(List<Long> ids) {
        // Loads the properties that CoordStrategyService reads from a strategy.
        return BusinessDataServiceHelper.load("hrcs_coordstrategy",
                "id,number,org,coordbizobject,rulepolicytype,tablehead,tablebody,setvalueruleentry",
                new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** The column of a rule entry: the keep-old entry prefixes its columns with "old". */
    static String column(String entryKey, String column) {
        // Example: column("useoldruleentry", "rulenumber") gives oldrulenumber; any other entry
        // key returns the column unchanged.
        return "useoldruleentry".equals(entryKey) ? "old" + column : column;
    }

    /** The business field of a field node of the tree, or null (a group node or no node). */
    public static DynamicObject getField(long fieldId, IFormView view) {
        return new HRBaseServiceHelper("hrcs_coordbizfield").loadSingle(fieldId);
    }

    /** The result param number of a field in the scene: its number and its group's alias. */
    public static String getParam(DynamicObject field) {
        // Example: number dept with group alias emp gives dept_emp; this key names the result
        // parameter and the target-filter entry.
        return field.getString("number") + "_" + field.getString("group.alias");
    }

    public static DynamicObject getRuleSch(Long id) {
        return new HRBaseServiceHelper(RULE_SCH).loadSingle(id);
    }

    public static DynamicObject[] getRuleSch(List<Long> ids) {
        // Only id and createorg are loaded.
        return new HRBaseServiceHelper(RULE_SCH).load("id,createorg", new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** The stored rule of one field of a scheme, or null. */
    public static DynamicObject getFieldRule(Long ruleSchId, Long fieldId) {
        // A missing or zero scheme id, or a missing field id, returns null without a query.
        if (ruleSchId == null || ruleSchId == 0L || fieldId == null) {
            return null;
        }
        DynamicObject[] rows = new HRBaseServiceHelper(FIELD_RULE).load(new QFilter[] {
            new QFilter("rulesch", "=", ruleSchId), new QFilter("field", "=", fieldId)});
        // If several rules exist for the pair, the first loaded one is returned.
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * 业务对象、场景：新建时取显示参数中的业务对象编码
     */
    public static void initObjAndScene(IFormView view) {
        IDataModel model = view.getModel();
        // Only a form without a business object reads the coordbizobject show parameter; if that
        // parameter is empty the form is left as it is.
        if (model.getValue("coordbizobject") == null) {
            String number = (String) view.getFormShowParameter().getCustomParam("coordbizobject");
            if (HRStringUtils.isEmpty(number)) {
                return;
            }
            // getBizObj can return null, which the next check catches.
            model.setValue("coordbizobject", getBizObj(number));
        }
        DynamicObject bizObj = (DynamicObject) model.getValue("coordbizobject");
        if (bizObj == null) {
            return;
        }
        // The scene is set from the business object's policyscene every time, even for a record
        // that already has one.
        model.setValue("scene", bizObj.get("policyscene"));
        Long sceneId = getSceneId(view);
        if (sceneId != null) {
            // Passing false also pushes the filters into the decision table.
            refreshFilterMap(view, sceneId, false);
        }
    }

    /** Target filter of a plain field's result control: its param and the targets it may take. */
    public static Map<String, String> getTargetFilterMap(DynamicObject field) {
        Object targets = field.get("targets");
        // No targets, or an empty collection of them, means no filter, so null is returned.
        if (targets == null || targets instanceof Collection && ((Collection<?>) targets).isEmpty()) {
            return null;
        }
        // A collection joins each item's fbasedataid_id, or the item itself, with commas, so
        // targets 11 and 12 give "11,12". A single object gives its key, and anything else its
        // toString.
        String value = targets instanceof Collection ? ((Collection<?>) targets).stream()
            .map(t -> t instanceof DynamicObject ? String.valueOf(((DynamicObject) t).get("fbasedataid_id")) : String.valueOf(t))
            .collect(Collectors.joining(",")) : targets instanceof DynamicObject
                ? String.valueOf(((DynamicObject) targets).getPkValue()) : targets.toString();
        Map<String, String> map = new LinkedHashMap<>();
        map.put(getParam(field), value);
        return map;
    }

    public static String buildDefaultResultsJson(DynamicObject field) {
        // dynamicobject is written as dynamicObject in the result type and also gets the group
        // number as data; other types pass through as they are.
        String type = field.getString("fieldtype");
        JSONObject json = JSON.parseObject(buildDefaultResultsJson(field.getString("name"), getParam(field),
                "dynamicobject".equals(type) ? "dynamicObject" : type));
        if ("dynamicobject".equals(type)) {
            json.getJSONArray("results").getJSONObject(0).put("data", field.getString("group.number"));
        }
        return json.toJSONString();
    }

    /**
     * 加载方案中一个字段的规则到规则区：有规则时查看，无规则时直接编辑
     */
    public static void intRuleFlex(IFormView view, String fieldNodeId, Long ruleSchId) {
        IDataModel model = view.getModel();
        // Only a purely numeric node id is a field. Any other node gives null, so no rule is found
        // and the area opens empty and editable.
        Long fieldId = fieldNodeId == null || !fieldNodeId.matches("\\d+") ? null : Long.valueOf(fieldNodeId);
        DynamicObject rule = getFieldRule(ruleSchId, fieldId);
        // The model writes sit inside beginInit/endInit so they are loaded as initial values.
        model.beginInit();
        for (String key : RULE_FIELDS) {
            Object value = rule == null ? null : rule.get(key);
            // Missing isuse* flags load as false rather than null; other missing values stay null.
            model.setValue(key, value == null && key.startsWith("isuse") ? Boolean.FALSE : value);
        }
        for (String entryKey : RULE_ENTRIES) {
            // Both entries are cleared every time, so a field with no rule leaves them empty.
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
        // Visibility follows the loaded flags, and useoldtype 1 also shows the keep-old advanced
        // condition.
        boolean useRule = Boolean.TRUE.equals(model.getValue("isuserule"));
        view.setVisible(useRule, "rulecontainer");
        view.setVisible(Boolean.TRUE.equals(model.getValue("isusedefvalue")), "defvaluecontainer");
        view.setVisible(Boolean.TRUE.equals(model.getValue("isuseold")), "useoldcontainer");
        view.setVisible("1".equals(model.getValue("useoldtype")), "useoldadvconap");
        showPolicyPanel(view, (String) model.getValue("rulepolicytype"));

        DefaultResult defaultResult = view.getControl("defaultresult");
        defaultResult.setValueAndUpdateControl((String) model.getValue("defaultresultjson"));
        // Uses the filters cached by refreshFilterMap; when none are cached, no filter map is set
        // on the control.
        String filterMap = view.getPageCache().get("filterMap");
        if (filterMap != null) {
            defaultResult.setFilterMap(JSON.parseObject(filterMap, Map.class));
        }
        // The table receives the head and body wrapped in a serialized DecisionTableInfo.
        DecisionTableInfo info = new DecisionTableInfo();
        info.setTableHeadString((String) model.getValue("tablehead"));
        info.setTableBodyString((String) model.getValue("tablebody"));
        getDecisionTable(view).setValueAndUpdateControl(SerializationUtils.toJsonString(info));

        // A stored rule opens read-only with a modify button; with no rule the area opens editable
        // with save, cancel and both toolbars.
        boolean hasRule = rule != null;
        String state = hasRule ? "VIEW" : "EDIT";
        view.setVisible(hasRule, "rulemodify");
        view.setVisible(!hasRule, "rulesave", "rulecancel", "ruletoolbar", "oldruletoolbar");
        view.setEnable(!hasRule, "ruleinfo");
        defaultResult.setPageState(state);
        getDecisionTable(view).setPageState(state);
        // The state is cached for later handlers, and MODIFY_TAG is reset to false on each load.
        view.getPageCache().put("hasRuleContent", String.valueOf(hasRule));
        view.getPageCache().put("defaultResultState", state);
        view.getPageCache().put("MODIFY_TAG", Boolean.FALSE.toString());
        // The date format is set only when the page does not have one yet.
        if (view.getPageCache().get("ruleDateFormat") == null) {
            view.getPageCache().put("ruleDateFormat", "yyyy-MM-dd");
        }
    }

    /** The rule area as it is now: rule fields, rule rows and the values of the rule controls. */
    private static String snapshot(IFormView view) {
        IDataModel model = view.getModel();
        // Ordered keys make equal states give equal strings, which isChange relies on.
        JSONObject snap = new JSONObject(true);
        for (String key : RULE_FIELDS) {
            snap.put(key, model.getValue(key));
        }
        for (String entryKey : RULE_ENTRIES) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : model.getEntryEntity(entryKey)) {
                List<Object> values = new ArrayList<>();
                for (String col : RULE_COLUMNS) {
                    // Only the rule columns are captured, so row ids or other columns never count
                    // as a change.
                    values.add(row.get(column(entryKey, col)));
                }
                rows.add(values);
            }
            snap.put(entryKey, rows);
        }
        DefaultResult defaultResult = view.getControl("defaultresult");
        // Control values are included, so edits held only in the controls count as changes.
        snap.put("defaultresult", defaultResult.getValue());
        // The control's head and body replace the model's tablehead and tablebody stored above
        // under the same keys.
        snap.put("tablehead", getDecisionTable(view).getTableHead());
        snap.put("tablebody", getDecisionTable(view).getTableBody());
        return snap.toJSONString();
    }

    /** True when the rule area differs from what was last loaded or saved. */
    public static boolean isChange(IFormView view) {
        String saved = view.getPageCache().get(SNAPSHOT);
        // Without a saved snapshot nothing counts as changed.
        return saved != null && !saved.equals(snapshot(view));
    }

    public static void resetBizChanged(IFormView view) {
        // Loads the entity with its entries, so the entry rows' change flags can be cleared as
        // well.
        DynamicObject data = view.getModel().getDataEntity(true);
        data.getDataEntityState().setBizChanged(false);
        for (String entryKey : RULE_ENTRIES) {
            for (DynamicObject row : data.getDynamicObjectCollection(entryKey)) {
                row.getDataEntityState().setBizChanged(false);
            }
        }
        // The new snapshot becomes the baseline that isChange compares against.
        view.getPageCache().put(SNAPSHOT, snapshot(view));
    }

    /**
     * 提交校验：业务对象的必录字段没有启用规则的方案编码
     */
    public static Set<String> getSubmitMsgSet(List<Long> ruleSchIds) {
        // An ordered set, so each scheme number appears once, in the order of the given ids.
        Set<String> numbers = new LinkedHashSet<>();
        for (Long id : ruleSchIds) {
            // One scheme load per id, plus one rule query for each must-input field.
            DynamicObject sch = getRuleSch(id);
            DynamicObject bizObj = sch == null ? null : sch.getDynamicObject("coordbizobject");
            // Unknown schemes, and schemes without a business object, are skipped.
            if (bizObj == null) {
                continue;
            }
            for (DynamicObject group : bizObj.getDynamicObjectCollection("fieldgroupentry")) {
                for (DynamicObject field : group.getDynamicObjectCollection("fieldentry")) {
                    if (!field.getBoolean("ismustinput")) {
                        continue;
                    }
                    DynamicObject rule = getFieldRule(id, field.getLong("id"));
                    // A must-input field with no rule, or with isuserule off, flags its scheme.
                    if (rule == null || !rule.getBoolean("isuserule")) {
                        numbers.add(sch.getString("number"));
                    }
                }
            }
        }
        return numbers;
    }
}
