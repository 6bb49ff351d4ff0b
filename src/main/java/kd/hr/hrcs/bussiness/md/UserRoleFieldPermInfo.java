/*
 * Serializable container that pairs an id with a list of field permission models, which callers
 * fill through the getter.
 */
package kd.hr.hrcs.bussiness.md;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 角色在一个应用、实体上的字段权限
 */
public class UserRoleFieldPermInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    /**
     * Created once and final with no setter, so the returned list itself is what gets filled.
     */
    private final List<FieldPermModel> fieldPermModelList = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<FieldPermModel> getFieldPermModelList() {
        return fieldPermModelList;
    }
}
