/*
 * Builds the Excel writers used to export and template HR permission data. The user-permission
 * path reads the role rows, has PermHelper enrich them and passes one MemberRoleSheet list to a
 * TemplateExcelWriter, which builds four sheets from it. Along the way it reports progress as
 * (stage, total, done) triples at fixed points of 5, 20 and 90 out of 100. The role path fills a
 * RoleTemplateExcelWriter with five sheets from an optional RoleExcel. The two demo writers build
 * the same sheet sets without member data, and the role demo writer is seeded with the names of
 * the preset functions.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.HRRolePermHelper;

import org.apache.commons.lang3.tuple.Triple;

public class PermSheetHelper {
    private static final Log LOGGER = LogFactory.getLog(PermSheetHelper.class);

    /**
     * Exports every role the current user may view: it reports 5 of 100, then loads and enriches
     * the roles with dim-value querying on, then builds the writer with queryDimValue false, so
     * the loading step and the sheet step get different flags.
     */
    public static TemplateExcelWriter getTemplateExcelWriter(Consumer<Triple<String, Long, Long>> feedbackProgress) {
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin", new Object[0]), 100L, 5L));
        List<MemberRoleSheet> memberRoleSheetList = getUserRole(feedbackProgress,true);
        LOGGER.info("Complete getUserRole.");
        return getTemplateExcelWriter(feedbackProgress, memberRoleSheetList,false);
    }

    /**
     * Reports 90 of 100 before building the writer. The four sheets are added in a fixed order and
     * all read the same memberRoleSheetList. Only the user-role sheet receives queryDimValue, and
     * the export tasks pass true for it.
     */
    public static TemplateExcelWriter getTemplateExcelWriter(Consumer<Triple<String, Long, Long>> feedbackProgress, List<MemberRoleSheet> memberRoleSheetList,boolean queryDimValue) {
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("下载中", "PermSheetHelper_63", "hrmp-hrcs-formplugin", new Object[0]), 100L, 90L));
        TemplateExcelWriter writer = new TemplateExcelWriter();
        writer.addMemberRoleSheet(ResManager.loadKDString("用户角色", "PermSheetHelper_1", "hrmp-hrcs-formplugin", new Object[0]), memberRoleSheetList, feedbackProgress,queryDimValue);
        writer.addCustomRoleDataRuleSheet(ResManager.loadKDString("用户自定义角色数据规则", "PermSheetHelper_2", "hrmp-hrcs-formplugin", new Object[0]), memberRoleSheetList, feedbackProgress);
        writer.addCustomRoleBaseDataDataScopePropertySheet(ResManager.loadKDString("用户自定义角色基础资料数据范围", "PermSheetHelper_3", "hrmp-hrcs-formplugin", new Object[0]), memberRoleSheetList, feedbackProgress);
        writer.addCustomRolePropertyPermSheet(ResManager.loadKDString("用户自定义角色字段权限", "PermSheetHelper_4", "hrmp-hrcs-formplugin", new Object[0]), memberRoleSheetList, feedbackProgress);
        return writer;
    }

    /**
     * Uses the same four sheet titles and resource keys as the template writer, but takes no role
     * list and no progress consumer, so nothing about members is queried here.
     */
    public static DemoExcelWriter getDemoExcelWriter() {
        DemoExcelWriter writer = new DemoExcelWriter();
        writer.addMemberRoleSheet(ResManager.loadKDString("用户角色", "PermSheetHelper_1", "hrmp-hrcs-formplugin", new Object[0]));
        writer.addCustomRoleDataRuleSheet(ResManager.loadKDString("用户自定义角色数据规则", "PermSheetHelper_2", "hrmp-hrcs-formplugin", new Object[0]));
        writer.addCustomRoleBaseDataDataScopePropertySheet(ResManager.loadKDString("用户自定义角色基础资料数据范围", "PermSheetHelper_3", "hrmp-hrcs-formplugin", new Object[0]));
        writer.addCustomRolePropertyPermSheet(ResManager.loadKDString("用户自定义角色字段权限", "PermSheetHelper_4", "hrmp-hrcs-formplugin", new Object[0]));
        return writer;
    }

    public static RoleTemplateExcelWriter getRoleTemplateExcelWriter(Consumer<Triple<String, Long, Long>> feedbackProgress){
        // Delegates with a null RoleExcel; how each sheet treats that is left to
        // RoleTemplateExcelWriter.
        return getRoleTemplateExcelWriter(feedbackProgress, null);
    }

    public static RoleTemplateExcelWriter getRoleTemplateExcelWriter(Consumer<Triple<String, Long, Long>> feedbackProgress, RoleExcel roleExcel) {
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("下载中", "PermSheetHelper_63", "hrmp-hrcs-formplugin", new Object[0]), 100L, 90L));
        RoleTemplateExcelWriter writer = new RoleTemplateExcelWriter();
        // Every sheet receives the same roleExcel. The titles use keys PermSheetHelper_91 to _95,
        // which the role demo writer below shares.
        writer.addRoleSheet(ResManager.loadKDString("角色基本信息", "PermSheetHelper_91", "hrmp-hrcs-formplugin", new Object[0]), roleExcel);
        writer.addFunctionItemSheet(ResManager.loadKDString("角色功能权限", "PermSheetHelper_92", "hrmp-hrcs-formplugin", new Object[0]), roleExcel);
        writer.addDimSheet(ResManager.loadKDString("角色维度", "PermSheetHelper_93", "hrmp-hrcs-formplugin", new Object[0]), roleExcel);
        writer.addDataRangeSheet(ResManager.loadKDString("角色数据范围", "PermSheetHelper_94", "hrmp-hrcs-formplugin", new Object[0]), roleExcel);
        writer.addFieldPermSheet(ResManager.loadKDString("角色字段权限", "PermSheetHelper_95", "hrmp-hrcs-formplugin", new Object[0]), roleExcel);

        return writer;
    }

    public static RoleTemplateDemoExcelWriter getRoleDemoExcelWriter() {
        HRBaseServiceHelper hrFunHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
        // Maps number to name for every function record whose issyspreset is "1". When two records
        // share a number, the merge function keeps the later one rather than letting toMap throw.
        Map<String, String> allFunMap = Arrays.stream(hrFunHelper.query("number,name", new QFilter[]{new QFilter("issyspreset", "=", "1")})).collect(Collectors.toMap(it -> it.getString("number"), it -> it.getString("name"), (oldValue, newValue) -> newValue));
        RoleTemplateDemoExcelWriter writer = new RoleTemplateDemoExcelWriter(allFunMap);
        writer.addRoleSheet(ResManager.loadKDString("角色基本信息", "PermSheetHelper_91", "hrmp-hrcs-formplugin", new Object[0]));
        writer.addFunctionItemSheet(ResManager.loadKDString("角色功能权限", "PermSheetHelper_92", "hrmp-hrcs-formplugin", new Object[0]));
        writer.addDimSheet(ResManager.loadKDString("角色维度", "PermSheetHelper_93", "hrmp-hrcs-formplugin", new Object[0]));
        writer.addDataRangeSheet(ResManager.loadKDString("角色数据范围", "PermSheetHelper_94", "hrmp-hrcs-formplugin", new Object[0]));
        writer.addFieldPermSheet(ResManager.loadKDString("角色字段权限", "PermSheetHelper_95", "hrmp-hrcs-formplugin", new Object[0]));
        return writer;
    }

    /**
     * Starts from the ids HRRolePermHelper reports as viewable for the current request's user, so
     * the sheet list depends on who runs the export.
     */
    private static List<MemberRoleSheet> getUserRole(Consumer<Triple<String, Long, Long>> feedbackProgress, boolean queryDimValue) {
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("id", "in", HRRolePermHelper.queryViewableRoles(currUserId));
        List<MemberRoleSheet> memberRoleSheetList = new ArrayList<>(10);
        // hrRole carries only id and property. The name, number and enable values come from the
        // perm_role data set, which is read without a filter and joined on id.
        DataSet hrRole = PermDBServiceHelper.roleDBService.queryDataSet("kd.hr.hrcs.formplugin.web.perm.init.excel.PermSheetHelper.getTemplateExcelWriter.hrcs_role" , "id,property", new QFilter[]{filter});
        HRBaseServiceHelper sysHelper = new HRBaseServiceHelper("perm_role");
        DataSet sysRole = sysHelper.queryDataSet("kd.hr.hrcs.formplugin.web.perm.init.excel.PermSheetHelper.getTemplateExcelWriter.perm_role","id,name,number,enable");
        // The left join keeps every viewable role, but the enable = '1' filter then drops disabled
        // roles and also any role with no perm_role row, whose enable is null. The remaining rows
        // come out sorted by role number.
        DataSet result = hrRole.leftJoin(sysRole).on("id", "id")
                .select(new String[]{"id", "number", "name", "property","enable"})
                .finish().where( "enable = '1'" )
                .orderBy(new String[]{"number"});

        while(result.hasNext()) {
            Row row = result.next();
            // Each row becomes one MemberRoleSheet holding id, number, name and property as
            // strings; no members are set at this stage.
            MemberRoleSheet memberRoleSheet = new MemberRoleSheet();
            memberRoleSheet.setRoleId(row.getString("id"));
            memberRoleSheet.setRoleNumber(row.getString("number"));
            memberRoleSheet.setRoleName(row.getString("name"));
            memberRoleSheet.setRoleProperty(row.getString("property"));
            memberRoleSheetList.add(memberRoleSheet);
        }
        // All three data sets are released only after the joined result has been read in full.
        hrRole.close();
        sysRole.close();
        result.close();
        // Progress moves from 5 to 20 once the role rows are read. PermHelper.getRole receives the
        // same consumer and flag for the remaining work, and its list is what callers get back.
        feedbackProgress.accept(Triple.of(ResManager.loadKDString("解析中", "PermSheetHelper_62", "hrmp-hrcs-formplugin", new Object[0]), 100L, 20L));
        return PermHelper.getRole(feedbackProgress, memberRoleSheetList,queryDimValue);
    }
}
