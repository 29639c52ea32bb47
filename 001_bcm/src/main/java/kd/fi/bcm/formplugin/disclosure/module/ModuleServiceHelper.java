package kd.fi.bcm.formplugin.disclosure.module;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The catalogs of a financial data model's report modules (fidm_modulecatalog): a tree per kind
 * ("1" disclosure modules, "2" analysis modules) under a root.
 */
public class ModuleServiceHelper {

	private ModuleServiceHelper() {
	}

	/** Makes the root catalog of the kind for the model (once: a model keeps one root per kind). */
	public static void addCatalogRoot(long modelId, String type) {
		// The root is the catalog with parent 0 for the model and kind. The existence test makes
		// repeated calls add nothing.
		QFilter[] filters = { new QFilter("model", "=", modelId), new QFilter("type", "=", type),
				new QFilter("parent", "=", 0L) };
		if (QueryServiceHelper.exists("fidm_modulecatalog", filters)) {
			return;
		}
		DynamicObject root = BusinessDataServiceHelper.newDynamicObject("fidm_modulecatalog");
		root.set("model", modelId);
		root.set("type", type);
		// The number is "root" plus the kind, for example "root1" for disclosure modules.
		root.set("number", "root" + type);
		root.set("name", ResManager.loadKDString("全部", "ModuleServiceHelper_0", "fi-bcm-formplugin"));
		root.set("parent", 0L);
		// A new root has no children yet, so it starts as a leaf.
		root.set("isleaf", Boolean.TRUE);
		SaveServiceHelper.save(new DynamicObject[] { root });
	}
}
