/*
 * Asks the user to confirm each switch of the workplace, orgteam or legalpersionorg calendar
 * parameter, and puts the old value back when the user cancels. beforePropertyChanged shows the
 * dialog and parks the old value in the page cache under the helper's key plus KEY_SUFFIX.
 * confirmCallBack, keyed by the field name used as callback id, then either drops that value or
 * writes it back to the model. The write-back raises another property change, so a marker under
 * the plain key lets that one through without a dialog.
 */
package kd.hr.hrcs.formplugin.web.calendar;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.calendar.WorkingPlanServiceHelper;

/**
 * 公共日历参数设置
 */
public final class WorkingPlanParamsPlugin extends HRDataBaseEdit {

    /**
     * Marker stored under a field's cache key while a cancelled change is being reverted; it is
     * removed as soon as the revert arrives, so it covers exactly one change.
     */
    private final static String HAS_CONFIRM_CANCEL_CHANGE = "HasConfirmCancelChange";
    private final static String KEY_SUFFIX = "_oldValue";

    @Override
    public void beforePropertyChanged(final PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        final ChangeData[] dataArray = e.getChangeSet();
        final String propertyName = e.getProperty().getName();
        if (dataArray == null || dataArray.length < 1) {
            return;
        } else if (!"workplace".equals(propertyName) && !"orgteam".equals(propertyName) && !"legalpersionorg".equals(propertyName)) {
            return;
        }
        // Only the first change is used, and its new value is read as a Boolean toggle that picks
        // the message.
        final ChangeData data = dataArray[0];
        // 缓存key
        final String key = WorkingPlanServiceHelper.getParamsCacheKey(this.getView(), propertyName);
        final String hasCheck = this.getView().getPageCache().get(key);
        // A change carrying the marker is the revert written by confirmCallBack, so it passes
        // without a second dialog; removing the marker makes the next user change prompt again.
        if (HAS_CONFIRM_CANCEL_CHANGE.equals(hasCheck)) {
            this.getView().getPageCache().remove(key);
        } else {
            final String callBackId = propertyName;
            final String msg = this.getConfirmMsg(propertyName, (Boolean) data.getNewValue());
            final ConfirmCallBackListener confirmListener = new ConfirmCallBackListener(callBackId, this);
            this.getView().showConfirm(ResManager.loadKDString(msg, "WorkingPlanParamsPlugin_1", "hrmp-hrcs-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmListener);
            // The old value is kept as text, for example "true", and confirmCallBack reads it back
            // if the user cancels.
            this.getView().getPageCache().put(key + KEY_SUFFIX, String.valueOf(data.getOldValue()));
        }
    }

    /**
     * 获得日历使用配置对应提示信息
     *
     * @param paramsCode 配置项编码
     * @param newValue 配置项是否启用
     * @return 提示信息
     */
    private String getConfirmMsg(final String paramsCode, final Boolean newValue) {
        String paramName = "";
        switch (paramsCode) {
            case "workplace":
                paramName = ResManager.loadKDString("工作地", "WorkingPlanFormPlugin_24", "hrmp-hrcs-formplugin", new Object[0]);
                break;
            case "orgteam":
                paramName = ResManager.loadKDString("组织团队", "WorkingPlanFormPlugin_25", "hrmp-hrcs-formplugin", new Object[0]);
                break;
            case "legalpersionorg":
                paramName = ResManager.loadKDString("法人机构", "WorkingPlanFormPlugin_27", "hrmp-hrcs-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        final String tip1 = ResManager.loadKDString("此操作将恢复“%s”已有数据，使公共日历的适用范围发生变更。启动后如需修改，请至公共日历页进行相关操作。", "WorkingPlanFormPlugin_22", "hrmp-hrcs-formplugin", new Object[]{paramName});
        final String tip2 = ResManager.loadKDString("删除公共日历“%1$s”配置项，将改变公共日历的适用范围。“%2$s”已有数据将在下次启用时恢复。", "WorkingPlanFormPlugin_23", "hrmp-hrcs-formplugin", new Object[]{paramName, paramName});
        // A field switched on (true) gets the message about restoring existing data; a field
        // switched off gets the message about deleting the configuration item.
        return newValue ? tip1 : tip2;
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        final String callBackId = evt.getCallBackId();
        final int result = evt.getResult().getValue();
        if (!"workplace".equals(callBackId) && !"orgteam".equals(callBackId) && !"legalpersionorg".equals(callBackId)) {
            return;
        }
        final String key = WorkingPlanServiceHelper.getParamsCacheKey(this.getView(), callBackId);
        // On OK the change stands, so only the parked old value is discarded.
        if (result == MessageBoxResult.Yes.getValue()) {
            this.getView().getPageCache().remove(key + KEY_SUFFIX);
        } else {
            // The marker must be in place before setValue, because setValue triggers
            // beforePropertyChanged again for the same field.
            this.getView().getPageCache().put(key, HAS_CONFIRM_CANCEL_CHANGE);
            final String oldValue = this.getView().getPageCache().get(key + KEY_SUFFIX);
            this.getView().getPageCache().remove(key + KEY_SUFFIX);
            this.getModel().setValue(callBackId, oldValue);
        }
    }
}
