/*
 * Serializable carrier for one field's read and write masking under a role, with plain getters and
 * setters that store any value without checks.
 */
package kd.hr.hrcs.bussiness.md;

import java.io.Serializable;

/**
 * 角色对一个字段的屏蔽读/写
 */
public class FieldPermModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Held as Object, so any key value is stored as given and a reader must cast it.
     */
    private Object entryId;
    private String roleFieldId;
    private String filedNum;
    private String entityNum;
    private String filedName;
    /**
     * The two masking flags are strings rather than booleans, so how they are encoded is up to the
     * code that sets them.
     */
    private String isBanRead;
    private String isBanWrite;

    public Object getEntryId() {
        return entryId;
    }

    public void setEntryId(Object entryId) {
        this.entryId = entryId;
    }

    public String getRoleFieldId() {
        return roleFieldId;
    }

    public void setRoleFieldId(String roleFieldId) {
        this.roleFieldId = roleFieldId;
    }

    public String getFiledNum() {
        return filedNum;
    }

    public void setFiledNum(String filedNum) {
        this.filedNum = filedNum;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getFiledName() {
        return filedName;
    }

    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    public String getIsBanRead() {
        return isBanRead;
    }

    public void setIsBanRead(String isBanRead) {
        this.isBanRead = isBanRead;
    }

    public String getIsBanWrite() {
        return isBanWrite;
    }

    public void setIsBanWrite(String isBanWrite) {
        this.isBanWrite = isBanWrite;
    }
}
