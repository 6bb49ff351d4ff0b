/*
 * Lists the non-latest versions of an activity scheme, optionally narrowed to one sequence passed
 * in by the opening view, and opens each row in a new main tab flagged as read-only.
 */
package kd.hr.hrcs.formplugin.web.activity;

import java.util.EventObject;

import kd.bos.form.ShowType;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 活动方案历史树列表插件
 */
public final class ActivitySchemeHistoryTreeListPlugin extends AbstractListPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        // islatest = "0" keeps only superseded versions, so the current version is never listed
        // here.
        evt.getQFilters().add(new QFilter("islatest", "=", "0"));
        Long sequence = (Long) getView().getFormShowParameter().getCustomParam("sequence");
        // A missing or zero sequence adds no filter, so history for all sequences is shown.
        if (null != sequence && 0 != sequence) {
            evt.getQFilters().add(new QFilter("sequence", "=", sequence));
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        e.getParameter().getOpenStyle().setShowType(ShowType.MainNewTabPage);
        e.getParameter().getShowParameter().setCustomParam("readonly", Boolean.TRUE);
        super.beforeShowBill(e);
    }
}
