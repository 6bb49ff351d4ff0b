/*
 * Helpers of the working calendar parameter form.
 */
package kd.hr.hrcs.bussiness.calendar;

import kd.bos.form.IFormView;

/**
 * 公共日历服务
 */
public final class WorkingPlanServiceHelper {

    private WorkingPlanServiceHelper() {
    }

    /**
     * 日历参数在页面缓存中的key：表单实体与参数字段唯一确定
     *
     * @param view 表单视图
     * @param paramField 参数字段
     * @return 缓存key
     */
    public static String getParamsCacheKey(final IFormView view, final String paramField) {
        return view.getEntityId() + "_params_" + paramField;
    }
}
