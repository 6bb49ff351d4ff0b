/*
 * Static helpers for coordination handling strategies. hasAutoExecute reads a strategy's rule
 * results, either the decision-table body or the filter results of its rule-set rows, and reports
 * whether any result gives the RESULT_KEY parameter the STRATEGY_AUTO value. synAppCfg writes each
 * strategy's key onto every coordination application configuration that shares its organization
 * and business object.
 */
package kd.hr.hrcs.bussiness.service.coordination;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.controls.DecisionTable;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.coordination.CoordStrategyConstants;

/**
 * 协作处理策略服务
 */
public final class CoordStrategyService implements CoordStrategyConstants {
    private static final Log LOGGER = LogFactory.getLog(CoordStrategyService.class);

    private CoordStrategyService() {
    }

    /**
     * 策略的规则结果中是否有协作处理策略为“自动处理”的
     */
    public static boolean hasAutoExecute(IFormView view, DynamicObject strategy) {
        if ("decision_table".equals(strategy.getString("rulepolicytype"))) {
            // on the strategy's own form the table on screen counts, not yet written to the model
            Object table = view.getControl("decisiontableap");
            // If the form has a DecisionTable control, its current body is used ahead of the
            // stored tablebody; otherwise the stored value is read.
            String body = table instanceof DecisionTable ? ((DecisionTable) table).getTableBody() : strategy.getString("tablebody");
            // Each body row is a JSON object keyed by result column, and one row whose RESULT_KEY
            // equals STRATEGY_AUTO is enough. An empty body gives false.
            return StringUtils.isNotEmpty(body)
                    && JSON.parseArray(body).stream().anyMatch(row -> STRATEGY_AUTO.equals(((JSONObject) row).getString(RESULT_KEY)));
        }
        // Any policy type other than decision_table is read as a rule set.
        for (DynamicObject rule : strategy.getDynamicObjectCollection("setvalueruleentry")) {
            String result = rule.getString("filterresult");
            // filterresult holds a JSON object whose results array lists param/value pairs. A rule
            // matches when one pair has param RESULT_KEY and value STRATEGY_AUTO, and an empty
            // filterresult is skipped.
            if (StringUtils.isNotEmpty(result) && JSON.parseObject(result).getJSONArray("results").stream()
                    .map(JSONObject.class::cast)
                    .anyMatch(r -> RESULT_KEY.equals(r.getString("param")) && STRATEGY_AUTO.equals(r.getString("value")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 审核后的策略同步到同一创建组织、同一协作业务对象的协作应用配置
     */
    public static void synAppCfg(IFormView view, List<DynamicObject> strategies) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_coordappcfg");
        for (DynamicObject strategy : strategies) {
            // Unlike CorrdAppService.isExists, this filter does not test enable, so disabled
            // configurations also receive the strategy.
            DynamicObject[] configs = helper.query("id", new QFilter[] {new QFilter("org", "=", strategy.getLong("org.id")),
                    new QFilter("coordbizobject", "=", strategy.getLong("coordbizobject.id"))});
            for (DynamicObject config : configs) {
                config.set("coordstrategy", strategy.getPkValue());
            }
            // Saves once per strategy; when two strategies in the list share organization and
            // business object, the later one is the last written.
            helper.save(configs);
            LOGGER.info("synAppCfg strategy {} to {} configs", strategy.getPkValue(), configs.length);
        }
    }
}
