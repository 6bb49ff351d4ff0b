package kd.hr.hrcs.bussiness.servicehelper.activity;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 活动实例任务服务
 */
public final class ActivityInsServiceHelper {
    /** The activity tasks: one per activity instance step, bound to a workflow task by wfcurtaskid. */
    public static final String ENTITY_ACTIVITY_TASK = "hrcs_activitytask";

    private ActivityInsServiceHelper() {
    }

    /**
     * Queries the activity tasks meeting the filters; each row holds the selected fields in their order.
     */
    public static DynamicObjectCollection getActivityTasks(String selectFields, QFilter... filters) {
        return new HRBaseServiceHelper(ENTITY_ACTIVITY_TASK).queryOriginalCollection(selectFields, filters);
    }
}
