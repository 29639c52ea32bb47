package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Consolidation schemes (bcm_cslscheme) of a model.
 */
public class CslSchemeServiceHelper {

	private CslSchemeServiceHelper() {
	}

	/**
	 * The default scheme of a report model: the one marked default, else the model's first scheme
	 * (by number); 0 when the model has none.
	 */
	public static long getRptDefaultSchemeId(long modelId) {
		DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id",
				new QFBuilder("model", "=", modelId).add("isdefault", "=", "1").toArray());
		if (scheme == null) {
			java.util.List<DynamicObject> all = QueryServiceHelper.query("bcm_cslscheme", "id",
					new QFBuilder("model", "=", modelId).toArray(), "number");
			scheme = all.isEmpty() ? null : all.get(0);
		}
		return scheme == null ? 0L : scheme.getLong("id");
	}
}
