/*
 * Maps a dimension identifier to a newly built StructTreeNodeService set up with that tree's
 * entity, fields and "!" or "." separator.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

/**
 * 按维度标识取预览节点服务
 */
public final class TreeNodeServiceFactory {

    private TreeNodeServiceFactory() {
    }

    /**
     * orgTeam：行政组织结构；bizOrg、funcDim：业务组织结构；common：打开参数 entityNumber 的树形实体
     */
    public static TreeNodeService getTreeNodeService(String identify) {
        // A null identify throws NullPointerException from the string switch; any unlisted value
        // throws IllegalArgumentException.
        switch (identify) {
            case "orgTeam":
                return new StructTreeNodeService(null, "adminorg", "parentorg", "structlongnumber", "structproject", "!");
            case "bizOrg":
            case "funcDim":
                return new StructTreeNodeService("bos_org_structure", "org", "parent", "longnumber", "view", "!");
            case "common":
                // No entity and no node field: the entity comes from the form's "entityNumber"
                // parameter and each row is a node.
                return new StructTreeNodeService(null, null, "parent", "longnumber", null, ".");
            default:
                throw new IllegalArgumentException("unknown tree identify " + identify);
        }
    }
}
