/*
 * Serializable description of one data permission dimension: its id, number, a limit string and
 * its values. Each value is a map of attributes under a string key; dimValues starts as an empty
 * mutable map and the setter replaces it rather than merging.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 一个数据权限维度及其维度值（id, name, valueType 1固定值/2动态条件, dynamicCondition, includeSub, structProject...）
 */
public class DimModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimId;
    private String dimNumber;
    private String limit;
    /**
     * The getter returns this live map, so callers change values in place.
     */
    private Map<String, Map<String, Object>> dimValues = new HashMap<>();

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public Map<String, Map<String, Object>> getDimValues() {
        return dimValues;
    }

    public void setDimValues(Map<String, Map<String, Object>> dimValues) {
        this.dimValues = dimValues;
    }
}
