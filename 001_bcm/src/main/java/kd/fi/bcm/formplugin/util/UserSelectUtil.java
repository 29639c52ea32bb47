package kd.fi.bcm.formplugin.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * The user's selections on a form: the id chosen in a reference field, and the selection kept
 * for the next time (bcm_userselect, through UserSelectServiceHelper).
 */
public class UserSelectUtil {

	private UserSelectUtil() {
	}

	/** The id of the object chosen in the reference field, as text; null when none is chosen. */
	public static String getF7SelectId(IFormView view, String key) {
		Object value = view.getModel().getValue(key);
		if (value instanceof DynamicObject) {
			// A reference field holds the chosen object, and its primary key is what is returned.
			value = ((DynamicObject) value).getPkValue();
		}
		// An id of "0" counts as nothing chosen, just like null or empty.
		if (value == null || value.toString().isEmpty() || "0".equals(value.toString())) {
			return null;
		}
		return value.toString();
	}

	/** The current user's kept selection for the model in the application (the fields asked for), or null. */
	public static DynamicObject getUserSelectById(String modelId, String selectFields, ApplicationTypeEnum application) {
		if (modelId == null) {
			return null;
		}
		// Only rows of the current user, the application and the model with formid a single space
		// match. A non-numeric modelId throws NumberFormatException.
		return UserSelectServiceHelper.queryUserSelect(selectFields, new QFilter[]{
				new QFilter("modifier", "=", Long.valueOf(RequestContext.get().getUserId())),
				new QFilter("application", "=", application.index),
				new QFilter("model", "=", Long.valueOf(modelId)),
				new QFilter("formid", "=", " ")});
	}

	/** Keeps the model as the current user's latest choice in the form's application; nothing without a model. */
	public static void saveUserSelectWhenModelChange(IFormView view, String modelId) {
		if (modelId == null) {
			return;
		}
		UserSelectModel m = new UserSelectModel();
		m.setModel(modelId);
		// Only the model is kept, as the selection the lookup above reads back.
		m.setOnlyModel(true);
		m.setApplication(ModelUtil.queryApp(view));
		// The modifier is the current user, the same one getUserSelectById filters on.
		m.setModifier(RequestContext.get().getUserId());
		UserSelectServiceHelper.saveUserSelect(m);
	}

	/** Keeps the selection as the user's latest. */
	public static void savetUserSelect(UserSelectModel userSelectModel) {
		UserSelectServiceHelper.saveUserSelect(userSelectModel);
	}
}
