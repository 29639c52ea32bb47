package kd.fi.bcm.business.datasource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The data sources (bcm_datasource) that models keep their cubes on. A data source used by a model
 * is quoted ("isquote"), and a quoted one may not be deleted.
 */
public class DatasourceHelper {

	private DatasourceHelper() {
	}

	/** Releases the quote of the data source (when no model uses it any more); no id, nothing. */
	public static void deletedataSourceQuote(Long datasourceId) {
		if (datasourceId == null || datasourceId == 0L) {
			return;
		}
		DynamicObject datasource = BusinessDataServiceHelper.loadSingle(datasourceId, "bcm_datasource", "isquote");
		// Other models are not checked here; the caller decides that the quote can go. A missing
		// or already released source is not saved.
		if (datasource != null && datasource.getBoolean("isquote")) {
			datasource.set("isquote", false);
			SaveServiceHelper.save(new DynamicObject[] { datasource });
		}
	}
}
