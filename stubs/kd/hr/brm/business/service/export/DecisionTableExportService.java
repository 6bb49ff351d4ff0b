// Stand-in for app brm (another app): the task that exports a decision table to an Excel file. Row 1
// holds the param names, row 2 their numbers, then one row per body row; it feeds back the file
// (target/brm-export/decisiontable_SCENE.xlsx) as "exportUrl".
package kd.hr.brm.business.service.export;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

public class DecisionTableExportService extends AbstractTask {
    static {
        // poi logs through log4j, which this stand-in does not ship
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) {
        JSONObject head = JSON.parseObject((String) params.get("decisionTabHeadInfo"));
        String data = (String) params.get("decisionTabDataInfo");
        JSONArray body = data == null || data.isEmpty() ? new JSONArray() : JSON.parseArray(data);
        List<JSONObject> cols = new ArrayList<>();
        for (String part : new String[] {"conditionParams", "resultParams"}) {
            JSONArray ps = head.getJSONArray(part);
            if (ps != null) {
                ps.forEach(p -> cols.add((JSONObject) p));
            }
        }
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet("decisiontable");
            Row names = sheet.createRow(0);
            Row numbers = sheet.createRow(1);
            for (int c = 0; c < cols.size(); c++) {
                names.createCell(c).setCellValue(cols.get(c).getString("name"));
                numbers.createCell(c).setCellValue(cols.get(c).getString("number"));
            }
            for (int r = 0; r < body.size(); r++) {
                Row row = sheet.createRow(r + 2);
                for (int c = 0; c < cols.size(); c++) {
                    Object v = body.getJSONObject(r).get(cols.get(c).getString("number"));
                    row.createCell(c).setCellValue(v == null ? "" : v.toString());
                }
            }
            File file = new File("target/brm-export/decisiontable_" + params.get("sceneId") + ".xlsx");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                book.write(out);
            }
            Map<String, Object> fb = new HashMap<>();
            fb.put("exportUrl", file.getPath());
            feedbackCustomdata(fb);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
