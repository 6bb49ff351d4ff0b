// Stand-in for the host platform: a scheduled task; the scheduler sets its id and keeps its custom data.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    protected String taskId;
    private final Map<String, Object> feedback = new HashMap<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        feedback.putAll(data);
        if (taskId == null) {
            return;
        }
        ExecutorService.getInstance().getObjectFactory().getTaskDao().feedbackCustomdata(taskId, data);
    }

    /** The custom data fed back so far. */
    public Map<String, Object> getFeedback() {
        return feedback;
    }
}
