/*
 * Base for workbook writers built on Apache POI. Subclasses add sheets to one in-memory workbook,
 * each with header rows followed by data rows; writeFile then stores the workbook as a temp file
 * and returns its URL.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import kd.bos.cache.CacheFactory;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导入导出工作簿：每个页签第 1 行（行号 0）为列名，第 2 行为字段标识，第 3 行为填写说明，数据从第 6 行（行号 5）开始
 */
abstract class BaseExcelWriter {
    static final int DATA_ROW = 5;
    protected final XSSFWorkbook workbook = new XSSFWorkbook();

    protected Sheet addSheet(String title, List<String> keys, List<String> captions, List<String> notes) {
        Sheet sheet = workbook.createSheet(title);
        fill(sheet.createRow(0), captions);
        fill(sheet.createRow(1), keys);
        // The notes row is created only if some note has text, so a sheet whose notes are all
        // blank has just two header rows.
        if (notes != null && notes.stream().anyMatch(n -> n != null && !n.isEmpty())) {
            fill(sheet.createRow(2), notes);
        }
        return sheet;
    }

    protected void addRow(Sheet sheet, List<String> values) {
        // Data never starts above row 5. On a fresh sheet whose last header row is 2, max(3, 5)
        // gives 5, and the next data row gets 6.
        fill(sheet.createRow(Math.max(sheet.getLastRowNum() + 1, DATA_ROW)), values);
    }

    private static void fill(Row row, List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            // Null or empty values leave the cell absent rather than writing an empty string.
            if (values.get(i) != null && !values.get(i).isEmpty()) {
                row.createCell(i).setCellValue(values.get(i));
            }
        }
    }

    /**
     * 写出 BASE_NAME.xlsx 到临时文件服务，返回其地址
     */
    public String writeFile(String baseName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        // The workbook is closed after writing, so this is the last call a writer instance can
        // take.
        workbook.close();
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(baseName + ".xlsx", new ByteArrayInputStream(out.toByteArray()), 7200);
    }
}
