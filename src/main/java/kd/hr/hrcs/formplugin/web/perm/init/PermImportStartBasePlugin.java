/*
 * Drives a permission import form. An uploaded workbook URL is stored on the model; on import the
 * file is copied to a local temp path, and the subclass checks the sheets and validates the
 * headers. The role import service then runs, and a workbook of failed rows is kept for download.
 * Subclasses supply checkTemplate and validate and may override checkPermission, getSheetName and
 * handleBeforeEnd; the shared count field is reset to zero before each checkTemplate call. The
 * same click handler also serves the template, demo and failure-record downloads.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleInitImportService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleTemplateFieldMap;
import kd.hr.hrcs.common.utils.ImportFileUtil;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermSheetHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.RoleExcel;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 权限导入起始页：上传文件 → 权限校验 → 模板页签检查 → 缺少页签提示 → 表头校验 → 导入 → 显示结果；
 * 并提供模板、示例与失败记录的下载
 */
public abstract class PermImportStartBasePlugin extends AbstractFormPlugin implements UploadListener {
    private static final Log LOGGER = LogFactory.getLog(PermImportStartBasePlugin.class);
    private static final String MODULE = "hrmp-hrcs-formplugin";

    /**
     * 角色基本信息的数据行数（checkTemplate 计数，validate 校验）
     */
    protected int count;

    /**
     * sheetSet arrives holding every template sheet name, and any names still in it afterwards are
     * reported as missing, so each sheet found must be removed. Any exception thrown here aborts
     * the import and its message is shown.
     */
    protected abstract void checkTemplate(String localPath, Set<String> sheetSet, Map<String, List<String>> sheetFieldMap,
                                          Map<String, List<Map<Integer, String>>> sheetDimMap, Map<String, Map<Integer, String>> sheetIndexMap) throws Exception;

    /**
     * Runs only after every sheet was found; returning false aborts the import and shows whatever
     * was appended to content as the error text.
     */
    protected abstract boolean validate(StringBuilder content, Map<String, List<String>> sheetFieldMap,
                                        Map<String, List<Map<Integer, String>>> sheetDimMap, Map<String, Map<Integer, String>> sheetIndexMap);

    /**
     * Defaults to false, which blocks every import until a subclass grants permission.
     */
    protected boolean checkPermission() {
        return false;
    }

    protected void handleBeforeEnd(JSONObject info) {
    }

    /**
     * Formats the missing sheet names for the error message; by default this is a comma-joined
     * list in template order.
     */
    protected String getSheetName(Set<String> sheetSet) {
        return String.join(",", sheetSet);
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnimport", "btndownloadtemplate", "btndownloaddemo", "btndownloaduserperm", "btndownloaduserdemo", "btndownloadfail");
        ((Button) getControl("btnupload")).addUploadListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        statusControlDisplay("upload");
    }

    @Override
    public void afterUpload(UploadEvent e) {
        // Only the first uploaded file URL is kept, and a later upload overwrites it.
        getModel().setValue("serverUrl", String.valueOf(e.getUrls()[0]));
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Only IOException is turned into an error notification here; other exceptions propagate.
        try {
            switch (key) {
                case "btnimport":
                    startImport();
                    break;
                case "btndownloadtemplate":
                    getView().download(PermSheetHelper.getRoleTemplateExcelWriter(progress()).writeFile(
                            ResManager.loadKDString("角色导入模板", "PermImportStartBasePlugin_0", MODULE)));
                    break;
                case "btndownloaddemo":
                    getView().download(PermSheetHelper.getRoleDemoExcelWriter().writeFile(
                            ResManager.loadKDString("角色导入示例", "PermImportStartBasePlugin_1", MODULE)));
                    break;
                case "btndownloaduserperm":
                    getView().download(PermSheetHelper.getTemplateExcelWriter(progress()).writeFile(
                            ResManager.loadKDString("用户权限", "PermSheetHelper_59", MODULE)));
                    break;
                case "btndownloaduserdemo":
                    getView().download(PermSheetHelper.getDemoExcelWriter().writeFile(
                            ResManager.loadKDString("用户权限导入模板", "PermImportStartBasePlugin_2", MODULE)));
                    break;
                case "btndownloadfail":
                    // startImport puts this URL in the page cache when the last import returned
                    // failed rows.
                    getView().download(getPageCache().get("failUrl"));
                    break;
                default:
                    break;
            }
        } catch (IOException ex) {
            getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * Sets the bar to the triple's right value as a percentage of its middle value, truncated;
     * e.g. 30 of 120 gives 25. A middle value of zero or less is replaced by 1, so it never
     * divides by zero.
     */
    private Consumer<Triple<String, Long, Long>> progress() {
        ProgressBar bar = getView().getControl("progressbarap");
        return p -> bar.setPercent((int) (p.getRight() * 100 / Math.max(1L, p.getMiddle())));
    }

    /**
     * Checks run in a fixed order, and each failure shows a message and returns before the import
     * service is called: missing upload, no permission, template check error, missing sheets,
     * failed validation.
     */
    private void startImport() throws IOException {
        String url = (String) getModel().getValue("serverUrl");
        if (HRStringUtils.isEmpty(url)) {
            getView().showTipNotification(ResManager.loadKDString("请先上传文件。", "PermImportStartBasePlugin_3", MODULE));
            return;
        }
        if (!checkPermission()) {
            getView().showErrorNotification(ResManager.loadKDString("无导入权限。", "PermImportStartBasePlugin_4", MODULE));
            return;
        }
        String localPath = download(url);
        count = 0;
        // A LinkedHashSet keeps the template's sheet order, so missing sheets are listed in that
        // order.
        Set<String> sheetSet = new LinkedHashSet<>(PermRoleTemplateFieldMap.getRoleTemplateNames().values());
        Map<String, List<String>> sheetFieldMap = new HashMap<>(8);
        Map<String, List<Map<Integer, String>>> sheetDimMap = new HashMap<>(8);
        Map<String, Map<Integer, String>> sheetIndexMap = new HashMap<>(8);
        try {
            checkTemplate(localPath, sheetSet, sheetFieldMap, sheetDimMap, sheetIndexMap);
        } catch (Exception ex) {
            LOGGER.error(ex);
            getView().showErrorNotification(ex.getMessage());
            return;
        }
        if (!sheetSet.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("模板缺少页签：%s，请下载最新模板。", "PermImportStartBasePlugin_5",
                    MODULE, getSheetName(sheetSet)));
            return;
        }
        StringBuilder content = new StringBuilder();
        if (!validate(content, sheetFieldMap, sheetDimMap, sheetIndexMap)) {
            getView().showErrorNotification(content.toString());
            return;
        }
        // The importing panel and progress bar appear only after all checks pass; this method
        // itself does not switch to the finished panel.
        statusControlDisplay("importing");
        ProgressBar bar = getView().getControl("progressbarap");
        bar.start();
        JSONObject info = new PermRoleInitImportService().importFile(localPath);
        JSONObject failed = info.getJSONObject("failed");
        // Failed rows come back keyed by sheet. Each row is converted to a string map and gathered
        // into a RoleExcel, so the failure workbook has the role template layout plus an error
        // column for sheets whose rows carry errorMsg.
        if (!failed.isEmpty()) {
            RoleExcel failedExcel = new RoleExcel();
            failed.forEach((sheetKey, rows) -> ((JSONArray) JSONArray.toJSON(rows)).forEach(row ->
                    failedExcel.addRow(sheetKey, ((JSONObject) row).toJavaObject(Map.class))));
            getPageCache().put("failUrl", PermSheetHelper.getRoleTemplateExcelWriter(progress(), failedExcel).writeFile(
                    ResManager.loadKDString("角色导入失败记录", "PermImportStartBasePlugin_6", MODULE)));
        }
        // Called whether or not any rows failed, with the full service result.
        handleBeforeEnd(info);
    }

    /**
     * 上传的文件下载到本地临时目录
     */
    private String download(String url) throws IOException {
        File dir = ImportFileUtil.getDir("tempfile");
        Files.createDirectories(dir.toPath());
        // A random UUID name gives each import its own file, which Files.copy needs since it
        // refuses to overwrite. The folder is the tempfile folder that ImportFileUtil.checkUrl
        // accepts.
        File local = new File(dir, UUID.randomUUID() + ".xlsx");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            Files.copy(in, local.toPath());
        }
        return local.getPath();
    }

    /**
     * 按状态（upload 上传、importing 导入中、finished 完成）显示对应面板
     */
    protected void statusControlDisplay(String status) {
        // Exactly one panel is visible for each of the three known statuses; any other value hides
        // all three.
        getView().setVisible("upload".equals(status), "flexupload");
        getView().setVisible("importing".equals(status), "fleximporting");
        getView().setVisible("finished".equals(status), "flexfinished");
    }

    protected void hideDownLoadBtn() {
        getView().setVisible(false, "btndownloadfail");
    }
}
