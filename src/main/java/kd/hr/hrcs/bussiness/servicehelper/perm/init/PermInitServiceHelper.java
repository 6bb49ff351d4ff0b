/*
 * Looks up display data for permission initialisation: each dynamic condition's name or number by
 * id, and, for dimension values, the name and number from each dimension's value entity.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.init;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 权限初始化：动态条件与维度值的名称、编码
 */
public final class PermInitServiceHelper {
    private PermInitServiceHelper() {
    }

    public static Map<Long, String> getAllDynaCondNameMap() {
        // On a duplicate id the later row wins, so toMap does not throw.
        return Arrays.stream(new HRBaseServiceHelper("hrcs_dynacond").query("id,name", null))
                .collect(Collectors.toMap(row -> row.getLong("id"), row -> row.getString("name"), (a, b) -> b));
    }

    public static Map<Long, String> getAllDynaCondMapIdNumber() {
        return Arrays.stream(new HRBaseServiceHelper("hrcs_dynacond").query("id,number", null))
                .collect(Collectors.toMap(row -> row.getLong("id"), row -> row.getString("number"), (a, b) -> b));
    }

    /**
     * 维度值（值实体的 ID）→（名称，编码），值实体为维度（hrcs_dimension）的 valueentity
     */
    public static Map<Long, Map<String, Pair<String, String>>> structDimInfo(Map<Long, List<String>> dimIdToValues) {
        Map<Long, Map<String, Pair<String, String>>> result = new HashMap<>(16);
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
        dimIdToValues.forEach((dimId, values) -> {
            DynamicObject dim = dimHelper.queryOne("valueentity", new QFilter("id", "=", dimId));
            // A dimension with no record or no value entity gets no entry in the result.
            if (dim == null || dim.getString("valueentity") == null) {
                return;
            }
            Map<String, Pair<String, String>> names = new HashMap<>(16);
            // Runs one query per dimension for all of its values, keyed by id as text, and ids
            // that are not found are absent. For example, dimension 7 with values 1 and 2 gives 7
            // mapped to 1 and 2, each paired with its name and number.
            for (DynamicObject row : new HRBaseServiceHelper(dim.getString("valueentity")).query("id,name,number",
                    new QFilter[]{new QFilter("id", "in", values)})) {
                names.put(row.getString("id"), Pair.of(row.getString("name"), row.getString("number")));
            }
            result.put(dimId, names);
        });
        return result;
    }
}
