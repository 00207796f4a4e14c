// Stand-in for the host platform's form API: an open form, its model, controls and what it shows.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    void createControlIndex(List<Control> controls);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    /** The form the user's session started from: the root of the forms opened from one another. */
    IFormView getMainView();

    void showOperationResult(kd.bos.entity.operate.result.OperationResult result);

    void showOperationResult(kd.bos.entity.operate.result.OperationResult result, String title);
    IFormView getView(String pageId);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    /** An error box with its detail. */
    void showErrMessage(String detail, String message);

    /** The loading mask over the form, with its text and percent. */
    void showProgressLoading(kd.bos.dataentity.entity.LocaleString text, int percent);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    /** A success notification shown for the given milliseconds. */
    void showSuccessNotification(String message, Integer millis);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, java.util.Map<Integer, String> buttonNames);

    void showForm(FormShowParameter parameter);

    void close();

    OperationStatus getStatus();

    void setStatus(OperationStatus status);

    /** Keeps the show parameter, as changed, for the page's later requests. */
    void cacheFormShowParameter();

    /** Sends what another form (a parent) was told in this request to the browser. */
    void sendFormAction(IFormView view);

    void returnDataToParent(Object data);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateView(String key, int row, int column);

    <T> T getService(Class<T> serviceClass);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateParameter parameter);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    /** The browser downloads the file at the url. */
    void download(String url);

    void showLoading(LocaleString text);

    void hideLoading();
}
