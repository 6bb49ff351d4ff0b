/*
 * Reassigns an activity task. The task is loaded by id, and a missing task or an empty user list
 * is rejected with a localized message. Otherwise the task's handler collection is replaced by the
 * given users, the transfer opinion is stored, the task is saved and its key is reported as a
 * success.
 */
package kd.hr.hrcs.bussiness.service.activity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityInsServiceHelper;

/**
 * 活动服务实现：转交活动任务
 */
public class HRCSActivityServiceImpl implements IHRCSActivityService {
    private static final Log LOGGER = LogFactory.getLog(HRCSActivityServiceImpl.class);

    @Override
    public OperationResult assignTask(Long activityTaskId, List<Long> userIds, String opinion) {
        OperationResult result = new OperationResult();
        HRBaseServiceHelper taskService = new HRBaseServiceHelper(ActivityInsServiceHelper.ENTITY_ACTIVITY_TASK);
        // A null id skips the query and yields an empty array, which then takes the not-found
        // branch.
        DynamicObject[] tasks = activityTaskId == null ? new DynamicObject[0]
            : taskService.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "=", activityTaskId)});
        DynamicObject task = tasks.length == 0 ? null : tasks[0];
        if (task == null || userIds == null || userIds.isEmpty()) {
            result.setSuccess(false);
            // The task check comes first, so a missing task with no users reports only the missing
            // task.
            result.setMessage(task == null
                ? ResManager.loadKDString("活动任务不存在。", "HRCSActivityService_0", "hrmp-hrcs-business")
                : ResManager.loadKDString("请指定转交人。", "HRCSActivityService_1", "hrmp-hrcs-business"));
            return result;
        }
        // The transferred users replace the current handlers; the opinion is kept with the task.
        DynamicObjectCollection handlers = task.getDynamicObjectCollection("handler");
        // Clearing before adding drops the old handlers instead of merging them, and repeated ids
        // in userIds become repeated rows.
        handlers.clear();
        for (Long userId : userIds) {
            DynamicObject handler = handlers.addNew();
            // Each new row gets the user id in both the base-data property and its _id form.
            handler.set("fbasedataid", userId);
            handler.set("fbasedataid_id", userId);
        }
        task.set("transferopinion", opinion);
        taskService.saveOne(task);
        LOGGER.info("assignTask {} to {}", activityTaskId, userIds);
        result.setSuccess(true);
        // The key is added only after saveOne returns; a failing save never reaches this line.
        result.getSuccessPkIds().add(task.getPkValue());
        return result;
    }
}
