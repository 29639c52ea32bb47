package kd.fi.bcm.business.invest;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * The investment elimination templates (bcm_invelimtemplate).
 */
public class InvElimTemplateService {

	/** The combo of how a template's elimination entries are made (field linkcreatetype). */
	private static final String LINK_CREATE_TYPE = "linkcreatetype";

	private InvElimTemplateService() {
	}

	/**
	 * Fills the combo of how the template's entries are made: linked to the investment relations
	 * that name the template ("1"), or by hand ("2").
	 */
	public static void initLinkCreateTypeCombo(IFormView view) {
		// Each call replaces the combo's items, so the field offers exactly these two.
		ComboEdit combo = view.getControl(LINK_CREATE_TYPE);
		List<ComboItem> items = new ArrayList<>(2);
		// The stored values are "1" for linked and "2" for by hand; they are what the field saves,
		// so do not renumber them.
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("按投资关系联动生成", "InvElimTemplateService_0",
				"fi-bcm-business")), "1"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("手工生成", "InvElimTemplateService_1",
				"fi-bcm-business")), "2"));
		combo.setComboItems(items);
	}
}
