package kd.hr.hrcs.bussiness.service.activity;

import java.util.List;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 活动服务（应用 hrcs，按服务名调用）
 */
public interface IHRCSActivityService {
    /**
     * Reassigns an activity task to the given users with the transfer opinion.
     */
    OperationResult assignTask(Long activityTaskId, List<Long> userIds, String opinion);
}
