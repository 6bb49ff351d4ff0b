// Stand-in for the host platform: a form as the user sees it
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.bill.OperationStatus;

public interface IFormView {
    String getPageId();

    String getEntityId();

    String getFormId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getControl(String key);

    IFormView getParentView();

    IFormView getParentViewNoPlugin();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T> T getService(Class<T> type);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setStatus(OperationStatus status);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> meta);

    void showForm(FormShowParameter param);

    void cacheFormShowParameter();

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNames);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue);

    void showMessage(String msg);

    void showMessage(String msg, String detail, kd.bos.form.MessageTypes type);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer delay);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer delay);

    void showErrMessage(String msg, String detail);

    void showOperationResult(OperationResult result);

    void showLoading(LocaleString text);

    void hideLoading();

    void returnDataToParent(Object data);

    void close();

    OperationResult invokeOperation(String key);

    OperationResult invokeOperation(String key, OperateOption option);

    void sendFormAction(IFormView view);

    void download(String url);

    void openUrl(String url);

    void activate();
}
