/*
 * Background job that exports user permissions for chosen permission files. It reads the file ids
 * from the job parameters and collects the role-member rows for them through PermHelper. It then
 * writes the four-sheet user permission workbook with dim values queried and returns a download
 * URL through the task's custom data. Any failure, including a runtime one, is rethrown as
 * KDBizException carrying only the original message.
 */
package kd.hr.hrcs.formplugin.web.perm.init.task;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.util.AttachmentUtil;
import kd.hr.hrcs.formplugin.web.perm.init.excel.MemberRoleSheet;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermSheetHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.TemplateExcelWriter;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 按权限档案导出用户权限
 */
public class PermFilesExportTask extends AbstractPermTask {

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map, Consumer<Triple<String, Long, Long>> feedbackProgress) throws KDException {
        try {
            // When this parameter is present and non-empty, it is set on the task's request
            // context before any file or URL is produced; otherwise the context keeps its own
            // value.
            String clientFullContextPath = (String) map.get("clientFullContextPathFromContext");
            if (HRStringUtils.isNotEmpty(clientFullContextPath)) {
                requestContext.setClientFullContextPath(clientFullContextPath);
            }

            // Expects a JSONArray under permFileIds. A missing entry fails here, and the catch
            // below turns that into a KDBizException.
            JSONArray permFileIds = (JSONArray) map.get("permFileIds");
            downloadTemplate(feedbackProgress, permFileIds.toArray());

        } catch (Throwable e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 往前台打包缓存文件信息
     */
    private void downloadTemplate(Consumer<Triple<String, Long, Long>> feedbackProgress, Object[] permFileIds) throws IOException {

        List<MemberRoleSheet> memberRoleSheetList = PermHelper.getRoleMemberByPermFileIds(feedbackProgress, permFileIds);

        // Passes true, so the user-role sheet queries dim values, unlike the viewable-role export
        // in PermSheetHelper.
        TemplateExcelWriter writer = PermSheetHelper.getTemplateExcelWriter(feedbackProgress, memberRoleSheetList, true);
        String prefix = ResManager.loadKDString("用户权限", "PermSheetHelper_59", "hrmp-hrcs-formplugin", new Object[0]);
        // The file name is the localized prefix, an underscore and today's date in yyyyMMdd form.
        String excelUrl = writer.writeFile(prefix + "_" + HRDateTimeUtils.format(new Date(), DATE_PATTERN));

        HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(3);
        // The URL from writeFile is first made full, then passed to genDisposableUrl bound to form
        // hrcs_rolequery. That last URL is the only value sent back, under exportUrl.
        String fullUrl = AttachmentUtil.genFullUrl(excelUrl);
        String disposableUrl = AttachmentUtil.genDisposableUrl(fullUrl, "hrcs_rolequery", "3728=2A7G7T2");
        result.put("exportUrl", disposableUrl);
        this.feedbackCustomdata(result);
    }


}
