/*
 * One selected row of a dimension-tree entry, serializable so it can be kept in a page cache: node
 * id as text, name, number, whether it has children, a sequence, current classification and
 * project ids, and whether subordinates are included. No logic.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;

/**
 * 维度树选择分录的一行（页面缓存中保留）
 */
public class PermDimTreeEntryModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is held as a string, unlike the Long ids of the tree beans.
     */
    private String id;
    private String name;
    private String number;
    private boolean haschildren;
    private int seq;
    private Long currentotclassifyid;
    private Long currentstructprojectid;
    private boolean includesub;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isHaschildren() {
        return haschildren;
    }

    public void setHaschildren(boolean haschildren) {
        this.haschildren = haschildren;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getCurrentotclassifyid() {
        return currentotclassifyid;
    }

    public void setCurrentotclassifyid(Long currentotclassifyid) {
        this.currentotclassifyid = currentotclassifyid;
    }

    public Long getCurrentstructprojectid() {
        return currentstructprojectid;
    }

    public void setCurrentstructprojectid(Long currentstructprojectid) {
        this.currentstructprojectid = currentstructprojectid;
    }

    public boolean isIncludesub() {
        return includesub;
    }

    public void setIncludesub(boolean includesub) {
        this.includesub = includesub;
    }
}
