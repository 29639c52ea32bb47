package kd.fi.bcm.formplugin.dimension.util;

import kd.bos.form.IFormView;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * The application a form works in, for the form plug-ins; the business layer's ModelUtil works it
 * out.
 */
public class ModelUtil {

	private ModelUtil() {
	}

	public static ApplicationTypeEnum queryApp(IFormView view) {
		// The full class name is needed because the simple name refers to this class.
		return kd.fi.bcm.business.dimension.util.ModelUtil.queryApp(view);
	}
}
