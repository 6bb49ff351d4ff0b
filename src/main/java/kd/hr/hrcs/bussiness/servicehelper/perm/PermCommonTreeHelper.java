/*
 * Shared logic for the permission-dimension tree picker page: reading the kept selection from the
 * page cache, loading tree rows with standard and caller filters, and handling the OK and
 * clear-all buttons. getDataInfo takes its standard filters from PermCommonTreeSupplier.
 * handleClearAll removes the originalEntryValue cache that getMemoryEntry reads, so both must use
 * the same key.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.constants.perm.PermDimTreeEntryModel;

/**
 * 权限维度树选择页的公共处理
 */
public final class PermCommonTreeHelper {

    private static final PermCommonTreeHelper INSTANCE = new PermCommonTreeHelper();

    private PermCommonTreeHelper() {
    }

    public static PermCommonTreeHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 页面缓存 originalEntryValue 中保留的全部已选行（分录行或行模型的 JSON），无缓存时为空表
     */
    public List<PermDimTreeEntryModel> getMemoryEntry(IFormView view) {
        String json = view.getPageCache().get("originalEntryValue");
        // The parsed list is copied into an ArrayList, so callers get a list they can add to even
        // when the cache is absent or empty.
        return json == null || json.isEmpty() ? new ArrayList<>() : new ArrayList<>(JSON.parseArray(json, PermDimTreeEntryModel.class));
    }

    /**
     * 树数据：identify 为 common 时取打开参数 entityNumber 的实体，否则取组织结构 bos_org_structure；
     * 带打开参数 filter 与 extFilter
     *
     * @param withStdFilter 是否加上标准过滤
     */
    public DynamicObject[] getDataInfo(IFormView view, QFilter extFilter, boolean withStdFilter) {
        boolean common = "common".equals(view.getFormShowParameter().getCustomParam("identify"));
        String entity = common ? (String) view.getFormShowParameter().getCustomParam("entityNumber") : "bos_org_structure";
        // The supplier builds a new list on each call, so appending the show-parameter filter and
        // extFilter below changes no shared state.
        List<QFilter> filters = withStdFilter ? PermCommonTreeSupplier.getInstance().getFilter(view, false) : new ArrayList<>();
        Object filter = view.getFormShowParameter().getCustomParam("filter");
        // The filter parameter is used only when it is a QFilter object, and any other value is
        // ignored.
        if (filter instanceof QFilter) {
            filters.add((QFilter) filter);
        }
        if (extFilter != null) {
            filters.add(extFilter);
        }
        DynamicObject[] rows = new HRBaseServiceHelper(entity).queryOriginalArray(common ? "id,name,longnumber"
                : "id,org.id,org.name,longnumber", HRPermCommonUtil.listToQFilters(filters));
        // Every row gets longnumber copied into structlongnumber, so readers use one field name
        // whether the rows come from a common entity or from bos_org_structure.
        for (DynamicObject row : rows) {
            row.set("structlongnumber", row.getString("longnumber"));
        }
        return rows;
    }

    /**
     * 确定：把已选分录返回给父页面并关闭
     */
    public static void handleOk(IFormView view) {
        // The parent receives the control key it passed in, the current entry rows and this page's
        // entity id, and then the page closes.
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("htmlControlKey", view.getFormShowParameter().getCustomParam("htmlControlKey"));
        returnData.put("collection", view.getModel().getEntryEntity("entryentity"));
        returnData.put("treeListEntityId", view.getEntityId());
        view.returnDataToParent(returnData);
        view.close();
    }

    /**
     * 清空：删除全部已选行、取消树上的勾选并丢弃保留的副本
     */
    public static void handleClearAll(IFormView view) {
        TreeView treeView = view.getControl("treeview");
        List<String> ids = new ArrayList<>();
        // The ids must be read before deleteEntryData removes the rows; they are the nodes to
        // uncheck on the tree.
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            ids.add(row.getString("id"));
        }
        treeView.unCheckNodesWithoutChild(ids);
        view.getModel().deleteEntryData("entryentity");
        // After the cache is removed, a later getMemoryEntry returns an empty list.
        view.getPageCache().remove("originalEntryValue");
        view.updateView("entryentity");
    }
}
