package kd.hr.hrcs.bussiness.service.coordination;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.common.model.coordination.HRRuleConfigBean;

/**
 * 协作规则方案/协作处理策略的规则服务
 */
public final class RuleSchService {
    private static final String POLICY_TABLE = "decision_table";
    private static final String POLICY_SET = "decision_set";
    private static final String DECISION_TABLE = "decisiontableap";

    private RuleSchService() {
    }

    /**
     * 按编码取协作业务对象
     */
    public static DynamicObject getBizObj(String bizObjNumber) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("hrcs_coordbizobject", "id,number,name,scene,policyscene",
                new QFilter[] {new QFilter("number", "=", bizObjNumber)});
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * 取页面自定义参数，为空时取父页面的
     */
    public static String getShowFormParam(IFormView view, String key) {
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
        long orgId = data.getLong("org.id");
        DynamicObject bizObj = data.getDynamicObject("coordbizobject");
        if (bizObj != null && orgId != 0L && StringUtils.isNotEmpty(ctrlStrategy) && !"5".equals(ctrlStrategy)) {
            for (DynamicObject group : bizObj.getDynamicObjectCollection("fieldgroupentry")) {
                if ("1".equals(group.getString("grouptype"))) {
                    filterMap.put(group.getString("alias"), BaseDataServiceHelper.getBaseDataFilter(group.getString("groupnumber"), orgId).toString());
                }
            }
        }
        view.getPageCache().put("filterMap", SerializationUtils.toJsonString(filterMap));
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
        if (policy == null || model.getEntryRowCount(entryKey) > 0) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (DynamicObject rule : policy.getDynamicObjectCollection("ruleentry")) {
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
        if (POLICY_TABLE.equals(model.getValue("rulepolicytype"))) {
            msg = validateTable(getDecisionTable(view));
        } else {
            for (DynamicObject row : model.getEntryEntity("setvalueruleentry")) {
                if (StringUtils.isEmpty(row.getString("filtercondition")) || StringUtils.isEmpty(row.getString("filterresult"))) {
                    msg = String.format(ResManager.loadKDString("规则“%s”的条件或结果未设置。", "RuleSchService_0", "hrmp-hrcs-business"), row.getString("rulenumber"));
                    break;
                }
            }
        }
        if (msg != null) {
            view.showErrorNotification(msg);
            return false;
        }
        return true;
    }

    private static String validateTable(DecisionTable table) {
        if (StringUtils.isEmpty(table.getTableBody())) {
            return null;
        }
        List<String> results = new ArrayList<>();
        for (Object col : JSON.parseArray(StringUtils.isEmpty(table.getTableHead()) ? "[]" : table.getTableHead())) {
            if ("result".equals(((JSONObject) col).getString("type"))) {
                results.add(((JSONObject) col).getString("key"));
            }
        }
        JSONArray body = JSON.parseArray(table.getTableBody());
        for (int i = 0; i < body.size(); i++) {
            for (String key : results) {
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
        if (Boolean.TRUE.toString().equals(view.getPageCache().get("initPolicyType"))) {
            view.getPageCache().remove("initPolicyType");
            showPolicyPanel(view, newPolicyType);
            return;
        }
        boolean hasRules = POLICY_TABLE.equals(newPolicyType) ? view.getModel().getEntryRowCount("setvalueruleentry") > 0
                : StringUtils.isNotEmpty(getDecisionTable(view).getTableBody()) && !JSON.parseArray(getDecisionTable(view).getTableBody()).isEmpty();
        if (hasRules) {
            view.showConfirm(ResManager.loadKDString("切换规则策略类型将清空已设置的规则，是否继续？", "RuleSchService_2", "hrmp-hrcs-business"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("rulepolicytype"));
        } else {
            showPolicyPanel(view, newPolicyType);
        }
    }

    /**
     * 确认则清空原类型的规则并切换面板，否则恢复原类型
     */
    public static void confirmCallBackByPolicyType(IFormView view, MessageBoxResult result) {
        IDataModel model = view.getModel();
        String newPolicyType = (String) model.getValue("rulepolicytype");
        if (MessageBoxResult.Yes.equals(result)) {
            if (POLICY_TABLE.equals(newPolicyType)) {
                model.deleteEntryData("setvalueruleentry");
            } else {
                getDecisionTable(view).setTableHead(null);
                getDecisionTable(view).setTableBody(null);
                model.setValue("tablehead", null);
                model.setValue("tablebody", null);
            }
            showPolicyPanel(view, newPolicyType);
        } else {
            model.beginInit();
            model.setValue("rulepolicytype", POLICY_TABLE.equals(newPolicyType) ? POLICY_SET : POLICY_TABLE);
            model.endInit();
            view.updateView("rulepolicytype");
        }
    }

    private static void showPolicyPanel(IFormView view, String policyType) {
        view.setVisible(POLICY_TABLE.equals(policyType), "flexpanelap6");
        view.setVisible(!POLICY_TABLE.equals(policyType), "ruleadvconap");
    }

    /**
     * 规则设置页面返回的规则写入分录：同编码的行更新，否则新增一行
     */
    public static void closeCallBack(IFormView view, String entryKey, Object returnData) {
        if (returnData == null) {
            return;
        }
        HRRuleConfigBean rule = returnData instanceof HRRuleConfigBean ? (HRRuleConfigBean) returnData
                : JSON.toJavaObject((JSON) JSON.toJSON(returnData), HRRuleConfigBean.class);
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        DynamicObject row = null;
        for (DynamicObject r : rows) {
            if (StringUtils.equals(rule.getRuleNumber(), r.getString("rulenumber"))) {
                row = r;
            }
        }
        if (row == null) {
            row = rows.get(model.createNewEntryRow(entryKey));
        }
        setRule(row, rule.getRuleNumber(), rule.getRuleName(), rule.getFilterCondition(), rule.getFilterResult());
        view.updateView(entryKey);
    }

    private static void setRule(DynamicObject row, String number, String name, String condition, String result) {
        row.set("rulenumber", number);
        if (row.getDynamicObjectType().getProperty("rulename") != null) {
            row.set("rulename", name);
        }
        row.set("filtercondition", condition);
        row.set("filterresult", result);
    }

    public static Long getSceneId(IFormView view) {
        DynamicObject scene = (DynamicObject) view.getModel().getValue("scene");
        return scene == null ? null : scene.getLong("id");
    }

    /**
     * 分录行的规则；row为空（新增规则）时返回null
     */
    public static HRRuleConfigBean getRule(IFormView view, String entryKey, Integer row) {
        if (row == null) {
            return null;
        }
        DynamicObject r = view.getModel().getEntryEntity(entryKey).get(row);
        HRRuleConfigBean rule = new HRRuleConfigBean();
        rule.setRuleNumber(r.getString("rulenumber"));
        rule.setRuleName(r.getDynamicObjectType().getProperty("rulename") != null ? r.getString("rulename") : r.getString("rulenumber"));
        rule.setSceneId(getSceneId(view));
        rule.setFilterCondition(r.getString("filtercondition"));
        rule.setFilterResult(r.getString("filterresult"));
        return rule;
    }

    /**
     * 规则结果控件的默认结果：一个待填写的结果参数
     */
    public static String buildDefaultResultsJson(String label, String key, String type) {
        JSONObject result = new JSONObject(true);
        result.put("param", key);
        result.put("label", label);
        result.put("type", type);
        result.put("value", "");
        JSONObject json = new JSONObject();
        json.put("results", new JSONArray().fluentAdd(result));
        return json.toJSONString();
    }

    /**
     * 条件控件可选的参数：业务对象各分组的“别名.分组编码”，逗号分隔
     */
    public static String getParamKeys(IFormView view, Long sceneId) {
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
        return BusinessDataServiceHelper.load("hrcs_coordstrategy",
                "id,number,org,coordbizobject,rulepolicytype,tablehead,tablebody,setvalueruleentry",
                new QFilter[] {new QFilter("id", "in", ids)});
    }
}
