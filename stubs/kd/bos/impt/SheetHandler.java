// Stand-in for the host platform: receives the rows of each sheet the Excel reader parses.
package kd.bos.impt;

import java.util.Map;

import org.xml.sax.SAXException;

public abstract class SheetHandler {
    private String sheetName;
    private boolean interrupt;

    public abstract void handleRow(ParsedRow row);

    /** Called at the end of each sheet. */
    public void endDocument() throws SAXException {
    }

    public String getSheetName() {
        return sheetName;
    }

    void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    /** One row: its sheet, its 0-based number and its non-blank cells by 0-based column, in column order. */
    public static class ParsedRow {
        private final String sheetName;
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(String sheetName, int rowNum, Map<Integer, String> data) {
            this.sheetName = sheetName;
            this.rowNum = rowNum;
            this.data = data;
        }

        public String getSheetName() {
            return sheetName;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}
