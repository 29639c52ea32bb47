package kd.fi.bcm.formplugin.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * The base of the plug-ins of the forms that design a template or a part of one: the template
 * they work on is the one the form was shown with (custom parameter "templateId"; the template
 * entity in "templateEntity", by default the investment work-paper template bcm_papertemplate).
 */
public class AbstractTemplateBasePlugin extends AbstractBaseFormPlugin {

	private static final String TEMPLATE_ID = "templateId";
	private static final String TEMPLATE_ENTITY = "templateEntity";
	private static final String DEFAULT_TEMPLATE_ENTITY = "bcm_papertemplate";

	/** The template the form works on, as saved; an empty one (id 0) when it is not saved yet. */
	public TemplateModel getTemplateModel() {
		// Id 0 means the template is not saved yet: nothing is loaded and an empty model is given.
		long id = LongUtil.toLong(getFormCustomParam(TEMPLATE_ID));
		Object entity = getFormCustomParam(TEMPLATE_ENTITY, DEFAULT_TEMPLATE_ENTITY);
		DynamicObject template = id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, entity.toString());
		return template == null ? new TemplateModel() : new TemplateModel(template);
	}

	/**
	 * The first sheet of the template's spreadsheet: the one the form keeps in its page cache
	 * ("KEY_SPREAD_MODEL"), else the one the form that showed it keeps there (the template being
	 * edited), else the one saved with the template (its "data").
	 */
	protected kd.fi.bcm.spread.domain.view.Sheet getEffectiveSheet() {
		Object spread = kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(getPageCache().get("KEY_SPREAD_MODEL"));
		// The form's own cache wins. The parent's is read only when the form's own entry is
		// missing or is not a SpreadManager, so a form editing its sheet sees its own changes
		// first.
		if (!(spread instanceof kd.fi.bcm.spread.domain.view.SpreadManager) && getView().getParentView() != null) {
			spread = kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(
					getView().getParentView().getPageCache().get("KEY_SPREAD_MODEL"));
		}
		if (!(spread instanceof kd.fi.bcm.spread.domain.view.SpreadManager)) {
			Object data = getTemplateModel().get("data");
			// A template without spreadsheet data gets a new one-sheet book, so an unsaved or
			// empty template still yields a sheet at index 0.
			spread = data == null || data.toString().isEmpty() ? new kd.fi.bcm.spread.domain.view.SpreadManager("Sheet1", null)
					: kd.fi.bcm.spread.domain.view.JsonSerializerUtil.toSpreadManager(data.toString());
		}
		return ((kd.fi.bcm.spread.domain.view.SpreadManager) spread).getBook().getSheet(0);
	}
}
