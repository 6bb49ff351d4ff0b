// Stand-in for the host platform: the console's host jobs: run a scheduled task, upload a file to a
// form, print the sheets of a workbook the host stores (or of a local file).
package host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.ExecutorService;

public final class Jobs {
    private static final AtomicLong TASK_IDS = new AtomicLong();

    private Jobs() {
    }

    /** task CLASS [k=v ...]: runs the task; returns its progress lines and custom data. */
    public static String task(String[] words) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 2; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            params.put(words[i].substring(0, eq), Console.value(words[i].substring(eq + 1)));
        }
        String taskId = "task" + TASK_IDS.incrementAndGet();
        StringBuilder b = new StringBuilder();
        try {
            AbstractTask task = (AbstractTask) Class.forName(words[1]).getDeclaredConstructor().newInstance();
            task.setTaskId(taskId);
            try {
                // The task runs here at once, in the calling thread, and its progress is read back
                // as soon as it returns or throws, whereas the host's scheduler hands a task to
                // its executors and runs it apart from the caller.
                task.execute(RequestContext.get(), params);
            } finally {
                ExecutorService.TaskDao dao = ExecutorService.getInstance().getObjectFactory().getTaskDao();
                String last = null;
                for (String p : dao.getProgress(taskId)) {
                    if (!p.equals(last)) {
                        b.append(p).append('\n');
                    }
                    last = p;
                }
                b.append("custom data ").append(JSON.toJSONString(dao.getCustomData(taskId))).append('\n');
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot run task " + words[1], e);
        }
        return b.toString();
    }

    /**
     * upload [CONTROL] FILE: the host stores the file and tells the upload listeners of the control
     * (without a name, the form's only upload control) its URL.
     */
    public static String upload(FormView view, String control, String path) {
        JSONObject controls = view.getLayout().getJSONObject("controls");
        List<String> uploads = controls == null ? new ArrayList<>()
                : controls.keySet().stream().filter(k -> "upload".equals(controls.getString(k))).collect(Collectors.toList());
        if (control == null && uploads.size() != 1) {
            throw new IllegalArgumentException(view.getFormId() + " has " + uploads.size() + " upload controls; name one");
        }
        Button button = view.getControl(control == null ? uploads.get(0) : control);
        File file = new File(path);
        String url;
        try (InputStream in = new FileInputStream(file)) {
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), in, 7200);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        view.log("uploaded " + file.getName());
        UploadEvent e = new UploadEvent(button, new Object[] {url});
        new ArrayList<>(button.getUploadListeners()).forEach(l -> l.afterUpload(e));
        return url;
    }

    /** sheets URL|FILE|last: each sheet and its non-empty rows (row number: cells by column). */
    public static String sheets(String urlOrPath) {
        File file = "last".equals(urlOrPath) ? CacheFactory.getCommonCacheFactory().getTempFileCache().getLast()
                : CacheFactory.getCommonCacheFactory().getTempFileCache().getFile(urlOrPath);
        StringBuilder b = new StringBuilder();
        try (InputStream in = new FileInputStream(file == null ? new File(urlOrPath) : file)) {
            b.append("file ").append(file == null ? urlOrPath : file.getName()).append('\n');
            new ExcelReader().read(in, new SheetHandler() {
                private String sheet;

                @Override
                public void handleRow(ParsedRow row) {
                    if (!row.getSheetName().equals(sheet)) {
                        sheet = row.getSheetName();
                        b.append("sheet ").append(sheet).append('\n');
                    }
                    if (!row.getData().isEmpty()) {
                        b.append("  ").append(row.getRowNum()).append(": ").append(String.join(" | ", row.getData().values())).append('\n');
                    }
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.toString();
    }
}
