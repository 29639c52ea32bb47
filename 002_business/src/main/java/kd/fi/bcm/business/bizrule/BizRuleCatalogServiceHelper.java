package kd.fi.bcm.business.bizrule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Services of the business rules of a model as a whole.
 */
public class BizRuleCatalogServiceHelper {

	private BizRuleCatalogServiceHelper() {
	}

	/**
	 * Presets the global-enable record of a model that has none yet: version 0, enabled, named by
	 * the time it was made. A model that has a record keeps it.
	 */
	public static void preBizRuleGlobalEnable(long modelId) {
		// Only the model is matched, so an existing record of any version or enable state leaves
		// the model as it is.
		if (QueryServiceHelper.exists("bcm_bizruleglobalenable", new QFilter[]{new QFilter("model", "=", modelId)})) {
			return;
		}
		DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("bcm_bizruleglobalenable");
		rec.set("model", modelId);
		// A new record always starts at version 0 and enabled.
		rec.set("version", 0);
		rec.set("globalenable", true);
		rec.set("name", TimeServiceHelper.formatUserNow());
		SaveServiceHelper.save(new DynamicObject[]{rec});
	}
}
