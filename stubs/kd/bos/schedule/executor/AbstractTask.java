// Stand-in for the host platform: the task class a job runs; it may feed custom data back.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {
    private final Map<String, Object> feedback = new HashMap<>();

    public abstract void execute(RequestContext ctx, Map<String, Object> params);

    public void feedbackCustomdata(Map<String, Object> data) {
        feedback.putAll(data);
    }

    public Map<String, Object> getFeedback() {
        return feedback;
    }
}
