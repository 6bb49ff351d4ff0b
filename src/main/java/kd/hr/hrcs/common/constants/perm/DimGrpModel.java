/*
 * One dimension group of a role's data permission; dimensions sit in a TreeMap keyed by dimension
 * number, so they iterate in sorted key order, and the group is serializable as part of
 * RoleDataPermModel.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.TreeMap;

/**
 * 角色数据权限的一个维度组：维度按维度编码
 */
public class DimGrpModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private TreeMap<String, DimModel> dimMap = new TreeMap<>();

    public TreeMap<String, DimModel> getDimMap() {
        return dimMap;
    }

    public void setDimMap(TreeMap<String, DimModel> dimMap) {
        this.dimMap = dimMap;
    }
}
