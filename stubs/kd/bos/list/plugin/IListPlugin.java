// Stand-in for the host platform: a list plug-in and its events
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;

public interface IListPlugin extends IFormPlugin {
    default void setFilter(SetFilterEvent e) {
    }

    default void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
    }

    default void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    default void listRowClick(ListRowClickEvent e) {
    }

    default void beforePackageData(kd.bos.entity.datamodel.events.BeforePackageDataEvent e) {
    }

    default void packageData(kd.bos.entity.datamodel.events.PackageDataEvent e) {
    }

    default void afterCreateListColumns(EventObject e) {
    }

    default void chat(kd.bos.list.events.ChatEvent e) {
    }
}
