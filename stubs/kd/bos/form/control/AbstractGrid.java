// Stand-in for the host platform: a grid; a paged grid gets its rows one page at a time from
// getRowCount and getEntryDataEntities when the host binds a page
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.BindingContext;

public class AbstractGrid extends Control {
    private final GridState state = new GridState();

    public GridState getEntryState() {
        return state;
    }

    public boolean isNeedPaged() {
        return false;
    }

    protected void bindPageData(BindingContext ctx) {
    }

    protected int getRowCount() {
        return getModel().getEntryRowCount(getKey());
    }

    protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
        return getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]);
    }

    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return true;
    }

    public void setPageRows(int rows) {
        state.pageRows = rows;
    }

    /** The host shows a page (1-based) of a paged grid: the total and that page's rows. */
    public void bindPage(int pageIndex) {
        state.currentPageIndex = pageIndex;
        bindPageData(new BindingContext(getModel().getDataEntity()));
        int start = (pageIndex - 1) * state.pageRows;
        DynamicObject[] rows = getEntryDataEntities(start, start + state.pageRows);
        ui().put("rowcount", getRowCount());
        ui().put("page", pageIndex + " (" + rows.length + " rows)");
    }

    /** The paging state of the grid. */
    public static class GridState {
        private int currentPageIndex = 1;
        private int pageRows = 20;

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public int getPageRows() {
            return pageRows;
        }
    }
}
