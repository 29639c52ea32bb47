package kd.fi.bcm.formplugin.importhelper;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Starts the host's import of an entity's objects from a sheet with one of the project's import
 * plug-ins.
 */
public class AbsCommonImport {

	/** The host's form that takes a sheet and imports it. */
	public static final String IMPORT_FORM = "bos_importstart";

	private AbsCommonImport() {
	}

	/**
	 * Shows the host's import form for the entity: it imports the sheet the user gives with the
	 * import plug-in (its class name), in the model (custom parameter KEY_MODEL_ID) and application;
	 * the list name titles it. The call-back is told when the import form closes.
	 */
	public static void invokeOperation(String entityNumber, String pluginClass, CloseCallBack closeCallBack, long modelId,
			ApplicationTypeEnum application, IFormView view, String listName) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId(IMPORT_FORM);
		// The form is modal, so the call-back runs only when the user closes the import form.
		p.getOpenStyle().setShowType(ShowType.Modal);
		p.setCaption(listName);
		p.setCustomParam("BillFormId", entityNumber);
		p.setCustomParam("ImportPlugin", pluginClass);
		p.setCustomParam("KEY_MODEL_ID", modelId);
		// A null application passes a null appnumber instead of failing.
		p.setCustomParam("appnumber", application == null ? null : application.getAppnum());
		p.setCloseCallBack(closeCallBack);
		view.showForm(p);
	}
}
