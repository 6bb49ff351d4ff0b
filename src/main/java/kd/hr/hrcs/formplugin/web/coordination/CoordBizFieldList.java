/*
 * Limits the grouped base data list to entries whose group belongs to the coordination business
 * object whose number the opening page passes as the coordbizobject parameter. Without that
 * parameter, no such filter is added.
 */
package kd.hr.hrcs.formplugin.web.coordination;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRBDGroupList;

public class CoordBizFieldList extends HRBDGroupList {
    @Override
    public void setFilter(final SetFilterEvent setFilterEvent) {
        final String bizObjectType = (String) this.getView().getFormShowParameter().getCustomParam("coordbizobject");
        if (!StringUtils.isEmpty(bizObjectType)) {
            setFilterEvent.getQFilters().add(new QFilter("group.coordbizobject.number", "=", bizObjectType));
        }
        super.setFilter(setFilterEvent);
    }
}
