// Stand-in for the host platform: SDK extension point of the role dimension F7
package kd.sdk.hr.hbp.business.extpoint.permission.role;

public interface IRoleDimF7CustomFilterExtPlugin {
    default void afterExpandTreeNode(ExpandTreeNodeEventArgs args) {
    }
}
