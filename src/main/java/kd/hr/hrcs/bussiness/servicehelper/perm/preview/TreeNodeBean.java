/*
 * One child node returned by StructTreeNodeService.getHasAdminPermTreeNodeList: node id and name,
 * optional project and classification, leaf and permission flags, long number and optional display
 * labels, held without any logic.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import java.io.Serializable;
import java.util.Map;

/**
 * 预览树节点
 */
public class TreeNodeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    /**
     * Null when the service has no project field configured.
     */
    private Long currentStructProject;
    /**
     * Null when the row's otclassify is empty.
     */
    private Long currentClassify;
    /**
     * True when no row in the filtered tree has this node as its parent.
     */
    private boolean leaf;
    private boolean hasPerm;
    private String structLongNumber;
    /**
     * Holds a "company" entry with the company name only when company names were requested;
     * otherwise null.
     */
    private Map<String, Object> labelPara;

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

    public Long getCurrentStructProject() {
        return currentStructProject;
    }

    public void setCurrentStructProject(Long currentStructProject) {
        this.currentStructProject = currentStructProject;
    }

    public Long getCurrentClassify() {
        return currentClassify;
    }

    public void setCurrentClassify(Long currentClassify) {
        this.currentClassify = currentClassify;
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
}
