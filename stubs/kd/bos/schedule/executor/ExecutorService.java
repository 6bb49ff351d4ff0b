// Stand-in for the host platform: the scheduler's task records (progress and custom data per task id).
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExecutorService {
    private static final ExecutorService INSTANCE = new ExecutorService();
    private final ObjectFactory factory = new ObjectFactory();

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return factory;
    }

    public static class ObjectFactory {
        private final TaskDao taskDao = new TaskDao();

        public TaskDao getTaskDao() {
            return taskDao;
        }
    }

    /** The task records: "progress N% DESC" lines and the custom data of each task. */
    public static class TaskDao {
        private final Map<String, List<String>> progress = new LinkedHashMap<>();
        private final Map<String, Map<String, Object>> custom = new LinkedHashMap<>();

        public void updateProgress(String taskId, int percent, String desc, Map<String, Object> custData) {
            progress.computeIfAbsent(taskId, k -> new ArrayList<>()).add("progress " + percent + "% " + desc);
        }

        public void feedbackCustomdata(String taskId, Map<String, Object> data) {
            custom.computeIfAbsent(taskId, k -> new LinkedHashMap<>()).putAll(data);
        }

        public List<String> getProgress(String taskId) {
            return progress.getOrDefault(taskId, new ArrayList<>());
        }

        public Map<String, Object> getCustomData(String taskId) {
            return custom.getOrDefault(taskId, new LinkedHashMap<>());
        }
    }
}
