/*
 * Reads permission dimensions into an insertion-ordered map from number to id, in the number order
 * the query returns.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 权限初始化导入
 */
public class PermInitImportService {
    /**
     * 权限维度（hrcs_dimension）：编码 → ID，按编码排序
     *
     * @param enableOnly 仅已启用的维度
     */
    public Map<String, Long> getDims(boolean enableOnly) {
        // A null filter array queries every dimension, enabled or not.
        QFilter[] filters = enableOnly ? new QFilter[]{new QFilter("enable", "=", "1")} : null;
        Map<String, Long> dims = new LinkedHashMap<>(16);
        for (DynamicObject dim : new HRBaseServiceHelper("hrcs_dimension").query("id,number", filters, "number")) {
            // A repeated number keeps the id of its last row.
            dims.put(dim.getString("number"), dim.getLong("id"));
        }
        return dims;
    }
}
