// Stand-in for the host platform: extension point for the role dimension lookups
package kd.sdk.hr.hbp.business.extpoint.permission.role;

public interface IRoleDimF7CustomFilterExtPlugin {
    default void beforeShowBDDimF7(ShowBDDimF7EventArgs args) {
    }

    default void beforeShowEnumDimList(ShowEnumDimListEventArgs args) {
    }

    default void beforeShowUnlimitedCheckBox(ShowUnlimitedEventArgs args) {
    }

    default void afterExpandTreeNode(ExpandTreeNodeEventArgs args) {
    }
}
