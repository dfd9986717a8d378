// Stand-in for the host platform's view interface (the members the plug-ins call).
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Declares the view calls the plug-ins use: model, controls, notifications, confirms, forms,
 * visibility, refresh, download and operations.
 */
public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    <T extends FormShowParameter> T getFormShowParameter();

    IFormView getParentView();

    IPageCache getPageCache();

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            java.util.Map<Integer, String> buttonNames, String customValue);

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void download(String url);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);
}
