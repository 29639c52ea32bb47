package kd.fi.bcm.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The base of the form plug-ins of the financial data applications (disclosure and analysis): the
 * financial data model (fidm_model) the form works in and the current user.
 */
public class AbstractBaseDMFormPlugin extends AbstractBaseFormPlugin {

	protected static final Log log = LogFactory.getLog(AbstractBaseDMFormPlugin.class);

	/**
	 * The id of the financial data model the form works in: the custom parameter "dmmodelid" it
	 * was shown with, else "modelId", else the model of the project's base (KEY_MODEL_ID); 0 when
	 * none names one.
	 */
	public Long getDMModelId() {
		// "dmmodelid" is tried before "modelId", so a form shown with both uses the first. An id
		// of 0 counts as not given, and the next place is tried.
		for (String key : new String[] { "dmmodelid", "modelId" }) {
			long id = LongUtil.toLong(getFormCustomParam(key));
			if (id != 0L) {
				return id;
			}
		}
		// Neither custom parameter named a model, so this falls back to the base lookup: page
		// cache, then the KEY_MODEL_ID parameter, then the "model" field.
		return getModelId();
	}

	/** The id of the current user. */
	public long getUserId() {
		return RequestContext.get().getCurrUserId();
	}
}
