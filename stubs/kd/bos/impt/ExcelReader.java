// Stand-in for the host platform: reads an .xlsx workbook (through POI) sheet by sheet into a SheetHandler.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.SAXException;

import kd.bos.exception.KDBizException;

public class ExcelReader {
    public void read(InputStream in, SheetHandler handler) {
        DataFormatter formatter = new DataFormatter();
        try (XSSFWorkbook book = new XSSFWorkbook(in)) {
            for (Sheet sheet : book) {
                handler.setSheetName(sheet.getSheetName());
                handler.setInterrupt(false);
                for (Row row : sheet) {
                    if (handler.isInterrupt()) {
                        break;
                    }
                    Map<Integer, String> data = new TreeMap<>();
                    for (Cell cell : row) {
                        String text = formatter.formatCellValue(cell);
                        if (!text.trim().isEmpty()) {
                            data.put(cell.getColumnIndex(), text);
                        }
                    }
                    handler.handleRow(new SheetHandler.ParsedRow(sheet.getSheetName(), row.getRowNum(), data));
                }
                handler.endDocument();
            }
        } catch (IOException | SAXException | RuntimeException e) {
            if (e instanceof KDBizException) {
                throw (KDBizException) e;
            }
            throw new KDBizException("文件读取失败：" + e.getMessage());
        }
    }
}
