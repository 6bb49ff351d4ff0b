/*
 * Builds the standard query filters for the permission tree picker from the page's open
 * parameters, and PermCommonTreeHelper.getDataInfo appends more filters to the list it returns.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 权限树（业务组织、职能维度、通用实体）的标准过滤
 */
public final class PermCommonTreeSupplier {

    private static final PermCommonTreeSupplier INSTANCE = new PermCommonTreeSupplier();

    private PermCommonTreeSupplier() {
    }

    public static PermCommonTreeSupplier getInstance() {
        return INSTANCE;
    }

    /**
     * 启用数据（includeDisable 时不限）；非通用实体时限定为打开参数 fromStructProject 的组织视图
     */
    public List<QFilter> getFilter(IFormView view, boolean includeDisable) {
        List<QFilter> filters = new ArrayList<>();
        if (!includeDisable) {
            // When includeDisable is false, only rows whose enable value is "1" pass.
            filters.add(new QFilter("enable", "=", "1"));
        }
        Object identify = view.getFormShowParameter().getCustomParam("identify");
        String structView = (String) view.getFormShowParameter().getCustomParam("fromStructProject");
        // The view filter applies only when identify is not common and fromStructProject is
        // non-empty, and that value must parse as a long.
        if (!"common".equals(identify) && structView != null && !structView.isEmpty()) {
            filters.add(new QFilter("view.id", "=", Long.parseLong(structView)));
        }
        return filters;
    }
}
