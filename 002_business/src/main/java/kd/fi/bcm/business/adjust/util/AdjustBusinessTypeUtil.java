package kd.fi.bcm.business.adjust.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The business types of adjustments (bcm_adjustbusinesstype): the preset ones (model 0) and a
 * model's own, by number.
 */
public final class AdjustBusinessTypeUtil {

	private AdjustBusinessTypeUtil() {
	}

	/** The business types the model's adjustments take: number to name (a model's own over a preset one). */
	public static Map<String, String> getBizType(long modelId) {
		// Keeps the order of the query: preset types first, then the model's own, each by number.
		Map<String, String> types = new LinkedHashMap<>();
		for (DynamicObject type : QueryServiceHelper.query("bcm_adjustbusinesstype", "number,name,model",
				new QFilter("model", "in", new Long[] { 0L, modelId }).toArray(), "model,number")) {
			// A model's own type with a preset's number replaces the preset's name but keeps the
			// preset's place, as the model's rows come after the preset rows (model 0).
			types.put(type.getString("number"), type.getString("name"));
		}
		return types;
	}
}
