// Stand-in for app brm (another app): the import page of a decision table. On "btnok" it reads the
// Excel file named in field "filepath" (row 2: param numbers, then the rows), keeps the head it was
// given and the rows read in the "brm" app cache under a new log id, tells the parent page that id
// as "importLogId" and closes.
package kd.hr.brm.formplugin.web;

import java.io.File;
import java.util.EventObject;
import java.util.UUID;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

public class DecisionTableImportPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String path = (String) getModel().getValue("filepath");
        JSONArray body = new JSONArray();
        DataFormatter fmt = new DataFormatter();
        try (Workbook book = WorkbookFactory.create(new File(path))) {
            Sheet sheet = book.getSheetAt(0);
            Row numbers = sheet.getRow(1);
            for (int r = 2; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                JSONObject o = new JSONObject(true);
                for (int c = 0; numbers != null && c < numbers.getLastCellNum(); c++) {
                    o.put(fmt.formatCellValue(numbers.getCell(c)), row == null ? "" : fmt.formatCellValue(row.getCell(c)));
                }
                body.add(o);
            }
        } catch (Exception ex) {
            getView().showErrorNotification("导入文件读取失败：" + ex.getMessage());
            return;
        }
        String logId = UUID.randomUUID().toString();
        IHRAppCache cache = HRAppCache.get("brm");
        cache.put("decision_tab_head_" + logId, getView().getFormShowParameter().getCustomParam("tableHead"));
        cache.put("decision_tab_data_" + logId, body.toJSONString());
        getView().getParentView().getPageCache().put("importLogId", logId);
        getView().close();
    }
}
