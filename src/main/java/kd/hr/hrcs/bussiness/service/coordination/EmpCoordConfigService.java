/*
 * Checks a data-scope configuration and lists change events. validateConfig walks the entry rows
 * in order and returns the first localized problem it meets, or null when every row passes.
 * queryAllChgEvents returns the id, number and name of each enabled change event, sorted by
 * number.
 */
package kd.hr.hrcs.bussiness.service.coordination;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 数据范围配置服务
 */
public final class EmpCoordConfigService {
    /**
     * Checked before any row is read, so an 11-row configuration fails on the count alone.
     */
    private static final int MAX_ROWS = 10;

    private EmpCoordConfigService() {
    }

    /**
     * 校验数据范围配置：每行须有变动类别，类别不得跨行重复，最多10行，启用过滤的行须有过滤条件。
     *
     * @return 校验通过返回null，否则返回提示信息
     */
    public static String validateConfig(DynamicObject config) {
        DynamicObjectCollection rows = config.getDynamicObjectCollection("entryentity");
        if (rows.size() > MAX_ROWS) {
            return ResManager.loadKDString("最多支持配置10条数据范围。", "EmpCoordConfigService_0", "hrmp-hrcs-business");
        }
        // Codes are collected across all rows, so a repeat within one row or in a later row is
        // reported.
        Set<String> used = new HashSet<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String category = row.getString("chgcategory");
            if (HRStringUtils.isEmpty(category)) {
                // Row numbers in messages are 1-based: the third row (i = 2) is reported as 3.
                return String.format(ResManager.loadKDString("第%s条数据范围请选择变动类别。", "EmpCoordConfigService_1", "hrmp-hrcs-business"), i + 1);
            }
            // chgcategory holds comma-separated codes, and empty pieces such as the middle of
            // "a,,b" are skipped. With rows "a,b" and then "b", the second row fails on b.
            for (String code : category.split(",")) {
                if (!code.isEmpty() && !used.add(code)) {
                    return String.format(ResManager.loadKDString("变动类别%s在多条数据范围中重复。", "EmpCoordConfigService_2", "hrmp-hrcs-business"), code);
                }
            }
            // Runs after the category checks, so a row with both problems reports the category
            // problem.
            if (row.getBoolean("enablefilter") && HRStringUtils.isEmpty(row.getString("filtercondition"))) {
                return String.format(ResManager.loadKDString("第%s条数据范围请设置过滤条件。", "EmpCoordConfigService_3", "hrmp-hrcs-business"), i + 1);
            }
        }
        return null;
    }

    /**
     * 查询全部可用的变动事件（按编码排序）
     */
    public static DynamicObject[] queryAllChgEvents() {
        return new HRBaseServiceHelper("hpfs_chgevent").query("id,number,name", new QFilter[] {new QFilter("enable", "=", "1")}, "number");
    }
}
