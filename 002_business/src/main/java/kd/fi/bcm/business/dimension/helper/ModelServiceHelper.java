package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Models (bcm_model) and the applications they belong to.
 */
public class ModelServiceHelper {

	private ModelServiceHelper() {
	}

	/** The application of the model (by its report type); null for no model or an unknown type. */
	public static ApplicationTypeEnum getModelApp(long modelId) {
		DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "reporttype",
				new QFilter[] { new QFilter("id", "=", modelId) });
		if (model == null) {
			return null;
		}
		// Each constant's OIndex is compared to the stored report type, and the first match wins.
		// A type no constant has gives null.
		for (ApplicationTypeEnum app : ApplicationTypeEnum.values()) {
			if (app.getOIndex().equals(model.getString("reporttype"))) {
				return app;
			}
		}
		return null;
	}
}
