package kd.fi.bcm.business.dimension.util;

import kd.bos.form.IFormView;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * The application a form works in.
 */
public class ModelUtil {

	private ModelUtil() {
	}

	/**
	 * The model (bcm_model: id, number, name, shownumber, reporttype) with the number, else the one
	 * with that show number (formulas name a model by its show number); null when none.
	 */
	public static kd.bos.dataentity.entity.DynamicObject getModel(String number) {
		kd.bos.dataentity.entity.DynamicObject model = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_model",
				"id,number,name,shownumber,reporttype", new kd.bos.orm.query.QFilter("number", "=", number).toArray());
		// The show number is tried only when no model has the number, so a match by number always
		// wins.
		return model != null ? model : kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_model",
				"id,number,name,shownumber,reporttype", new kd.bos.orm.query.QFilter("shownumber", "=", number).toArray());
	}

	/**
	 * The application of the form: the one its show parameter names (the application that serves
	 * it), else its parent's; the consolidation application when none names one.
	 */
	public static ApplicationTypeEnum queryApp(IFormView view) {
		// The nearest view that names a known application decides. An unknown id passes the
		// question to the parent.
		for (IFormView v = view; v != null; v = v.getParentView()) {
			String appId = v.getFormShowParameter() == null ? null : v.getFormShowParameter().getServiceAppId();
			ApplicationTypeEnum app = appId == null ? null : ApplicationTypeEnum.getEnumByNumber(appId);
			if (app != null) {
				return app;
			}
		}
		return ApplicationTypeEnum.CM;
	}
}
