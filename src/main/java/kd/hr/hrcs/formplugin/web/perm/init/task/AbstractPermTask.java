/*
 * Base class for permission background jobs. execute builds a progress consumer bound to this
 * task's id and passes it to the subclass's doExecute. Each (stage, total, complete) triple the
 * job reports is turned into a percentage, written to the task record and logged.
 */
package kd.hr.hrcs.formplugin.web.perm.init.task;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.ExecutorService;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 权限作业基类，执行作业并反馈进度
 */
public abstract class AbstractPermTask extends AbstractTask {
    /**
     * Subclasses use this pattern to date-stamp export file names.
     */
    protected static final String DATE_PATTERN = "yyyyMMdd";
    private static final Log LOGGER = LogFactory.getLog(AbstractPermTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        doExecute(requestContext, param, getFeedbackProgress());
    }

    protected abstract void doExecute(RequestContext requestContext, Map<String, Object> param, Consumer<Triple<String, Long, Long>> feedbackProgress) throws KDException;

    /**
     * 更新作业进度
     */
    protected Consumer<Triple<String, Long, Long>> getFeedbackProgress() {
        // Computes progress as complete*100/total: (stage, 100, 90) gives 90, and (stage, 200,
        // 250) gives 125, which is clamped to 99. A total of 0 gives 0, so this consumer never
        // divides by zero and never reports 100.
        return progressInfo->{
            String stageName = progressInfo.getLeft();
            long total = progressInfo.getMiddle();
            long complete = progressInfo.getRight();
            Map<String, Object> custData = Maps.newHashMapWithExpectedSize(2);
            long progress = 0;
            if (total != 0) {
                progress = complete * 100L / total;
            }
            if (progress >= 100) {
                progress = 99;
            } else if (progress < 0) {
                progress = 0;
            }
            // Stores the raw total and complete as strings next to the stage name, in the custom
            // data passed to updateProgress.
            custData.put("desc", stageName);
            custData.put("total", String.valueOf(total));
            custData.put("complete", String.valueOf(complete));

            ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(super.taskId, (int) progress, stageName, custData);
            LOGGER.info("Update task[{}] process[{}] with data:[{}].", super.taskId, progress, custData);
        };
    }
}
