/*
 * Drives the role import start page end to end against fixture data loaded from a JSON file and a
 * SQL script. Each test builds or picks a workbook, uploads it, clicks import, and then checks the
 * page's labels and log, the stored rows and the workbooks offered for download. Workbooks are
 * built either through the role template writer from RoleExcel rows, or directly with Apache POI
 * when a sheet or header must be missing or wrong. Downloads are read back by taking the reference
 * after the "download " log prefix and rendering its sheets as text, which the assertions then
 * search.
 */
package kd.hr.hrcs.formplugin.web.perm.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import host.Forms;
import host.Host;
import host.Jobs;
import host.Store;
import kd.bos.cache.TempFileCache;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermSheetHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.RoleExcel;

public class HRPermRoleImportStartPluginTest {
    /**
     * Each test starts from a reset host with the same fixture, so the absolute counts asserted
     * below depend only on that fixture and the test's own import.
     */
    @Before
    public void setUp() {
        Host.reset();
        Host.loadDataFile("examples/perminit.json");
        Host.runSqlFile("examples/perminit.sql");
    }

    /**
     * Pairs up alternating keys and values into an insertion-ordered map, e.g. row("roleNumber",
     * "R01", "roleName_zh_CN", "X") gives {roleNumber=R01, roleName_zh_CN=X}; an odd argument
     * count fails on kv[i + 1] with ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> row(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Opens the start page without parameters, uploads the file through Jobs.upload with a null
     * control key and presses import, so the returned view already holds the finished import's
     * labels, log and model values.
     */
    private static FormView importFile(String path) {
        FormView view = Host.open("hrcs_roleimportstart", new HashMap<>());
        Jobs.upload(view, null, path);
        Forms.click(view, "btnimport");
        return view;
    }

    /**
     * Renders the RoleExcel rows through the role template writer with a do-nothing callback,
     * writes the workbook under the name roles into the temporary file cache and returns its local
     * path; passing null, as reportsWrongSheetHeaders does, still yields sheets whose header row
     * sits at index 1.
     */
    private static String write(RoleExcel excel) throws IOException {
        return new TempFileCache().getFile(PermSheetHelper.getRoleTemplateExcelWriter(p -> { }, excel).writeFile("roles")).getPath();
    }

    @Test
    public void importsTheExampleWorkbookAndShowsCountsPerSheet() {
        // Counts are kept per sheet, each sheet having its own success and failure label pair told
        // apart by numeric suffix (the data range test reads suffix 24), so a failed row on one
        // sheet does not hide successes on another.
        FormView view = importFile("examples/perminit-roles.xlsx");
        assertEquals("2", view.flag("lblsuccesscount21", "text"));
        assertEquals("1", view.flag("lblfailcount21", "text"));
        assertEquals("1", view.flag("lblsuccesscount22", "text"));
        assertEquals("1", view.flag("lblfailcount22", "text"));
        assertEquals("stopped", view.flag("progressbarap", "progress"));
        assertEquals(true, view.flag("flexfinished", "visible"));
        // With failures present, the fail-download button's visible flag is left unset rather than
        // set true, whereas a fully successful import sets it to false; serverUrl ends as an empty
        // string after the import.
        assertNull(view.flag("btndownloadfail", "visible"));
        assertEquals("", view.getModel().getValue("serverUrl"));
        // perm_role is selected ordered by number, so index 2 is the third role by number once the
        // import has run.
        assertEquals("考勤专员", Store.select("perm_role", null, "number").get(2).getString("name"));
        assertEquals(4, Store.select("hrcs_rolebucafunc", null, null).size());
        assertTrue(Store.select("hrcs_rolebu", null, null).get(0).getBoolean("containssub"));
        Forms.click(view, "btndownloadfail");
        // substring(9) drops the nine characters of "download " from the last matching log entry,
        // leaving the file reference that Jobs.sheets renders as " | "-separated rows.
        String failed = Jobs.sheets(view.lastLog("download ").substring(9));
        assertTrue(failed, failed.contains("R12 | 1 | “角色名称”不能为空。"));
        assertTrue(failed.contains("业务职能“不存在的职能”不存在。"));
    }

    @Test
    public void theUserPermissionsAfterAnImportNameTheImportedRolesDimensions() {
        FormView view = importFile("examples/perminit-roles.xlsx");
        Forms.click(view, "btndownloaduserperm");
        // The user permission download lists each imported role with its dimension names joined by
        // semicolons, not their values.
        String perms = Jobs.sheets(view.lastLog("download ").substring(9));
        assertTrue(perms, perms.contains("R10 | 考勤专员 | 否 | 薪酬管理 | 薪资组;行政组织"));
    }

    @Test
    public void theUploadControlHandsThePageTheStoredFile() {
        FormView view = Host.open("hrcs_roleimportstart", new HashMap<>());
        // Uploading through the btnupload control returns the stored file reference, and the page
        // puts that same value into serverUrl.
        assertEquals(Jobs.upload(view, "btnupload", "examples/perminit-roles.xlsx"), view.getModel().getValue("serverUrl"));
    }

    @Test
    public void aDataRangeRowThatFailsALookupWritesNothing() throws IOException {
        RoleExcel excel = new RoleExcel();
        // A single data range row whose org range ORG09 fails lookup, while its other column holds
        // ORG01.
        excel.addRow("importRoleDataRange", row("roleNumber", "R02", "buCaFuncName", "招聘管理", "orgRange", "ORG09", "ORGDIM#SP01", "ORG01"));
        FormView view = importFile(write(excel));
        assertEquals("1", view.flag("lblfailcount24", "text"));
        // Role 42 gets no dimension rows and no dimension group exists at all, so one failed
        // lookup discards the whole row rather than saving its resolvable part.
        assertTrue(Store.select("hrcs_roledimension", new QFilter[] {new QFilter("role", "=", 42L)}, null).isEmpty());
        assertTrue(Store.select("hrcs_roledimgrp", null, null).isEmpty());
        Forms.click(view, "btndownloadfail");
        assertTrue(Jobs.sheets(view.lastLog("download ").substring(9)).contains("业务单元“ORG09”不存在。"));
    }

    @Test
    public void reimportReadsTheSelectedFieldsAndKeepsTheSavedRowsWhole() throws IOException {
        RoleExcel excel = new RoleExcel();
        // Re-imports R01, which the fixture already holds, with two dimension rows for the same
        // function and two field rows for the same entity.
        excel.addRow("importRoleList", row("roleNumber", "R01", "roleName_zh_CN", "薪酬主管"));
        excel.addRow("importRoleDim", row("roleNumber", "R01", "buCaFuncName", "薪酬管理", "PAYGRP", "PG02"));
        excel.addRow("importRoleDim", row("roleNumber", "R01", "buCaFuncName", "薪酬管理", "ORGDIM", "ORG01"));
        excel.addRow("importRoleFp", row("roleNumber", "R01", "entityNum", "hrcs_employee", "fieldNumber", "salary"));
        excel.addRow("importRoleFp", row("roleNumber", "R01", "entityNum", "hrcs_employee", "fieldNumber", "name"));
        importFile(write(excel));
        // The existing role keeps its creator, and rows sharing a role and function or entity are
        // saved together in one record, two entries each, so neither row overwrites the other.
        assertEquals(1L, Store.find("hrcs_role", 41L).getLong("creator"));
        assertEquals(2, Store.select("hrcs_roledimgrp", null, null).get(0).getDynamicObjectCollection("entry").size());
        assertEquals(2, Store.select("hrcs_rolefield", null, null).get(0).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    public void hidesTheFailedRecordsDownloadWhenNothingFailed() throws IOException {
        RoleExcel excel = new RoleExcel();
        excel.addRow("importRoleList", row("roleNumber", "R20", "roleName_zh_CN", "社保专员"));
        FormView view = importFile(write(excel));
        assertEquals("1", view.flag("lblsuccesscount21", "text"));
        // When no row fails, the fail-download button is explicitly hidden.
        assertEquals(false, view.flag("btndownloadfail", "visible"));
    }

    @Test
    public void namesTheMissingTemplateSheets() throws IOException {
        // A workbook with only the basic-info sheet and one header cell at row index 1; the single
        // error names the four absent sheets joined by commas, and the finished panel stays
        // hidden.
        String path = Files.createTempFile("one", ".xlsx").toString();
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(path)) {
            book.createSheet("角色基本信息").createRow(1).createCell(0).setCellValue("roleNumber");
            book.write(out);
        }
        FormView view = importFile(path);
        assertEquals("error: 模板缺少页签：角色功能权限,角色维度,角色数据范围,角色字段权限，请下载最新模板。", view.lastLog("error: "));
        assertEquals(false, view.flag("flexfinished", "visible"));
    }

    @Test
    public void reportsTooManyRolesAndUnknownDimensionColumns() throws IOException {
        RoleExcel excel = new RoleExcel();
        // 301 roles, one more than the 300-role limit in the expected message.
        for (int i = 0; i < 301; i++) {
            excel.addRow("importRoleList", row("roleNumber", "N" + i, "roleName_zh_CN", "角色" + i));
        }
        String path = write(excel);
        // Deleting dimension 62 after the workbook is written leaves a column in the role
        // dimension sheet with no matching dimension.
        Store.delete("hrcs_dimension", 62L);
        String error = importFile(path).lastLog("error: ");
        assertTrue(error, error.contains("“角色基本信息”数据超过300个角色，请分批导入。"));
        assertTrue(error.contains("“角色维度”页签：以下列维度E列在当前环境不存在"));
        // Both problems arrive in one error, and only the fixture's two roles remain, so nothing
        // from the rejected workbook is saved.
        assertEquals(2, Store.select("perm_role", null, null).size());
    }

    @Test
    public void reportsWrongSheetHeaders() throws IOException {
        // Starts from an empty template and overwrites one header cell on each of two sheets; only
        // those two sheets are reported, so each sheet's header row is checked on its own.
        String path = write(null);
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(java.nio.file.Paths.get(path)))) {
            book.getSheet("角色基本信息").getRow(1).getCell(3).setCellValue("property");
            book.getSheet("角色功能权限").getRow(1).getCell(0).setCellValue("cloud");
            try (FileOutputStream out = new FileOutputStream(path)) {
                book.write(out);
            }
        }
        String error = importFile(path).lastLog("error: ");
        assertTrue(error, error.contains("“角色基本信息”页签错误，请下载最新模板。"));
        assertTrue(error.contains("“角色功能权限”页签错误，请下载最新模板。"));
        assertFalse(error.contains("“角色字段权限”页签错误"));
    }

    @Test
    public void downloadsTheRoleTemplateAndDemo() {
        FormView view = Host.open("hrcs_roleimportstart", new HashMap<>());
        // Demo downloads need no upload: the page is only opened before each button is clicked.
        Forms.click(view, "btndownloaddemo");
        String demo = Jobs.sheets(view.lastLog("download ").substring(9));
        assertTrue(demo, demo.contains("sheet 角色功能权限"));
        assertTrue(demo.contains("查看 | 招聘管理 | √"));
        Forms.click(view, "btndownloaduserdemo");
        assertTrue(Jobs.sheets(view.lastLog("download ").substring(9)).contains("sheet 用户自定义角色字段权限"));
    }
}
