package kd.fi.bcm.business.integration.di.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The extension dimensions of a data-integration scheme: the dimensions its extension model
 * (bcm_extendsmodel) lists. Their data comes from the scheme's extension table, one column per
 * dimension, and a scheme maps each of them with an extension mapping "DIMENSION-COLUMN".
 */
public class DIExtendDim4SchemeService {

	private final DynamicObject scheme;

	public DIExtendDim4SchemeService(DynamicObject scheme) {
		this.scheme = scheme;
	}

	/** The number and name of each extension dimension of the scheme, in the model's order. */
	public Map<String, String> getFieldNumber2Name_DT_ID() {
		Map<String, String> dims = new LinkedHashMap<>();
		DynamicObject extendsModel = scheme.getDynamicObject("extendsmodel");
		// A scheme without an extension model has no extension dimensions, so the result is empty.
		if (extendsModel == null) {
			return dims;
		}
		DynamicObject model = BusinessDataServiceHelper.loadSingle(extendsModel.getPkValue(), "bcm_extendsmodel");
		if (model == null) {
			return dims;
		}
		for (DynamicObject row : model.getDynamicObjectCollection("dimentry")) {
			DynamicObject dim = row.getDynamicObject("dimension");
			if (dim != null) {
				// A dimension listed twice keeps its first position and the later name.
				dims.put(dim.getString("number"), dim.getString("name"));
			}
		}
		return dims;
	}
}
