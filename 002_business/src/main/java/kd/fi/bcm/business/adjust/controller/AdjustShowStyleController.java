package kd.fi.bcm.business.adjust.controller;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.adjust.model.RptAdjustTemplateModel;

/**
 * What the toolbar and fields of the adjustment pages let the user do, by the page's state.
 */
public final class AdjustShowStyleController {

	/** The buttons that change a general adjustment template. */
	private static final String[] EDIT_BUTTONS = { "btn_save", "btn_addentry", "btn_layout", "btn_group",
			"btn_cleargroup", "btn_clearallgroup" };
	/** The fields of the template's header. */
	private static final String[] HEADER_FIELDS = { "number", "name", "description", "permclass" };

	private AdjustShowStyleController() {
	}

	/**
	 * The edit page of a general adjustment template: a template the user may change (hasPerm) that
	 * is not enabled (status "0") is edited and may be enabled; an enabled one is only read and may
	 * be disabled; without the permission nothing is editable and neither may be done.
	 */
	public static void refreshPaperTemplateEditStyle(IFormView view, boolean hasPerm, RptAdjustTemplateModel model) {
		// Only status "1" counts as enabled; any other status, null included, leaves the template
		// editable for a user with the permission.
		boolean enabled = "1".equals(model.getStatus());
		boolean editable = hasPerm && !enabled;
		view.setEnable(editable, EDIT_BUTTONS);
		view.setEnable(editable, HEADER_FIELDS);
		// Enabling also needs a non-zero id, so a template with id 0 can be edited but not
		// enabled.
		view.setEnable(hasPerm && !enabled && model.getId() != 0L, "btn_enable");
		view.setEnable(hasPerm && enabled, "btn_disable");
	}
}
