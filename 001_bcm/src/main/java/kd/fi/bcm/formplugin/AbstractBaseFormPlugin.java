package kd.fi.bcm.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The project's base of form plug-ins: the model the form works in and the custom parameters it
 * was shown with. It listens for the F7 selections of the reference fields a plug-in registers it
 * on ({@code edit.addBeforeF7SelectListener(this)}); a plug-in that filters an F7 overrides
 * {@link #beforeF7Select}.
 */
public class AbstractBaseFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/** The page-cache key (and custom-parameter key) of the id of the model the form works in. */
	protected static final String KEY_MODEL_ID = "KEY_MODEL_ID";

	/**
	 * The id of the model the form works in: the one kept in the page cache under
	 * {@value #KEY_MODEL_ID}; else the one the form was shown with under that key (which is then kept
	 * in the page cache); else the form's own "model" field when it has one. 0 when none names a
	 * model; subclasses may fall back to further places.
	 */
	public long getModelId() {
		String cached = getPageCache().get(KEY_MODEL_ID);
		if (cached != null && !cached.trim().isEmpty()) {
			return LongUtil.toLong(cached);
		}
		long modelId = LongUtil.toLong(getFormCustomParam(KEY_MODEL_ID));
		if (modelId != 0L) {
			getPageCache().put(KEY_MODEL_ID, String.valueOf(modelId));
			return modelId;
		}
		if (getModel().getDataEntityType().getProperties().containsKey("model")) {
			Object model = getModel().getValue("model");
			if (model instanceof DynamicObject) {
				return ((DynamicObject) model).getLong("id");
			}
			return LongUtil.toLong(model);
		}
		return 0L;
	}

	/** A custom parameter the form was shown with, or null. */
	public Object getFormCustomParam(String key) {
		FormShowParameter parameter = getView().getFormShowParameter();
		return parameter == null ? null : parameter.getCustomParam(key);
	}

	/** A custom parameter the form was shown with, or the default when it was not given. */
	public Object getFormCustomParam(String key, Object defaultValue) {
		Object value = getFormCustomParam(key);
		return value == null ? defaultValue : value;
	}

	/** Called before the F7 list of a reference field this plug-in listens on opens. */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
	}
}
