// Stand-in for the host platform: a tree list plug-in and its events
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;

public interface ITreeListPlugin extends IListPlugin {
    default void initializeTree(EventObject e) {
    }

    default void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    default void refreshNode(RefreshNodeEvent e) {
    }

    default void initTreeToolbar(EventObject e) {
    }

    default void treeToolbarClick(EventObject e) {
    }
}
