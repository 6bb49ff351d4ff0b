/*
 * One administrative organization node in a structure project, filled by
 * PermOTLazyTreeCommonHelper.toBeans and used for lazy tree nodes and initial entry rows; a plain
 * serializable holder.
 */
package kd.hr.hrcs.common.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 结构方案中的一个行政组织节点
 */
public class OrgTeamTreeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    /**
     * True when no enabled current structure row names this organization as parentorg.
     */
    private boolean leaf;
    /**
     * True when the organization is among the current user's admin org ids.
     */
    private boolean hasPerm;
    /**
     * Set only by buildEntryData from checkValue; false otherwise.
     */
    private boolean includesub;
    private String structLongNumber;
    /**
     * Holds a "company" name entry only when company names were requested; otherwise null.
     */
    private Map<String, Object> labelPara;
    /**
     * Read from the structure row's otclassify.
     */
    private Long currentClassify;
    private Long structProject;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isHasPerm() {
        return hasPerm;
    }

    public void setHasPerm(boolean hasPerm) {
        this.hasPerm = hasPerm;
    }

    public boolean isIncludesub() {
        return includesub;
    }

    public void setIncludesub(boolean includesub) {
        this.includesub = includesub;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
    }

    public Map<String, Object> getLabelPara() {
        return labelPara;
    }

    public void setLabelPara(Map<String, Object> labelPara) {
        this.labelPara = labelPara;
    }

    public Long getCurrentClassify() {
        return currentClassify;
    }

    public void setCurrentClassify(Long currentClassify) {
        this.currentClassify = currentClassify;
    }

    public Long getStructProject() {
        return structProject;
    }

    public void setStructProject(Long structProject) {
        this.structProject = structProject;
    }
}
