package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

/**
 * Stand-in of the host's form view: one open form (a page) with its show parameter, data model,
 * page cache and controls. What the host would send to the browser (messages, shown forms,
 * visible and enabled flags, control updates) is kept on the view (kd.bos.mvc.form.FormView).
 */
public interface IFormView {

	String getPageId();

	/** The form's entity: its form id. */
	String getEntityId();

	FormShowParameter getFormShowParameter();

	IDataModel getModel();

	IPageCache getPageCache();

	/** The control of a key, built on first use. */
	<T extends Control> T getControl(String key);

	Container getRootControl();

	/** The form that showed this one, or null. */
	IFormView getParentView();

	/** The top form of the chain of parents. */
	IFormView getMainView();

	/** An open form by its page id, or null. */
	IFormView getView(String pageId);

	<T> T getService(Class<T> type);

	void addService(Class<?> type, Object service);

	void showForm(FormShowParameter parameter);

	void close();

	/** Sets the data that goes to the parent's closedCallBack when this form closes. */
	void returnDataToParent(Object data);

	void setReturnData(Object data);

	void activate();

	/** Sends what changed in another view; the stand-in keeps the views in memory, so it records it. */
	void sendFormAction(IFormView view);

	void updateView();

	void updateView(String key);

	void updateView(String key, int rowIndex);

	/** Has the client make the controls of a container built at run time. */
	void addCustomControls(String key);

	void updateControlMetadata(String key, Map<String, Object> metadata);

	void setFormTitle(LocaleString title);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enabled, String... keys);

	void setEnable(Boolean enabled, int rowIndex, String... keys);

	void showTipNotification(String message);

	void showTipNotification(String message, Integer delay);

	void showSuccessNotification(String message);

	void showSuccessNotification(String message, Integer delay);

	void showErrorNotification(String message);

	void showMessage(String message);

	void showMessage(String message, String detail, MessageTypes type);

	void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

	void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
			ConfirmCallBackListener listener);

	void showLoading(LocaleString message);

	void hideLoading();

	/** Runs an operation of the form: its entity's operation when the form has a table, else only the events. */
	OperationResult invokeOperation(String operateKey);
}
