// Stand-in for the host platform: dispatches a real-time job with a progress form. The task runs at
// once; when it ends the progress form closes and returns {"taskinfo": TaskInfo JSON} to the
// callback of the view that dispatched it.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView view) {
        JobInfo job = info.getJobInfo();
        FormView v = (FormView) view;
        v.log("job " + job.getlName().getLocaleValue() + " (" + info.getCaption() + ") runs " + job.getTaskClassname());
        TaskInfo task = new TaskInfo();
        task.setId(job.getId());
        try {
            AbstractTask t = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            t.execute(RequestContext.get(), job.getParams());
            task.setTaskEnd(true);
            task.setData(JSON.toJSONString(t.getFeedback()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create task " + job.getTaskClassname(), e);
        } catch (RuntimeException e) {
            v.log("job failed: " + e.getMessage());
        }
        if (info.getCloseCallBack() != null) {
            Map<String, Object> ret = new HashMap<>();
            ret.put("taskinfo", JSON.toJSONString(task));
            v.deliverClosed(info.getCloseCallBack(), ret);
        }
    }
}
