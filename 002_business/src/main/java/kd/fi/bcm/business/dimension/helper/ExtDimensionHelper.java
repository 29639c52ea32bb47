package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The extension dimension of a model: its groups of extension data models (bcm_extendsgroup).
 */
public class ExtDimensionHelper {

	private ExtDimensionHelper() {
	}

	/** The model's extension group with the number (id, number, name, grouptype); null when none. */
	public static DynamicObject getExtGroupByNumber(Long modelId, String groupNumber) {
		return QueryServiceHelper.queryOne("bcm_extendsgroup", "id,number,name,grouptype",
				new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", groupNumber) });
	}
}
