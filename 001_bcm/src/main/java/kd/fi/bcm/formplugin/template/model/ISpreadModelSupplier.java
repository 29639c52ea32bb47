package kd.fi.bcm.formplugin.template.model;

import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * A plug-in that holds a spreadsheet model: it gives it (from its cache) and caches it again.
 */
public interface ISpreadModelSupplier {

	SpreadManager getSpreadModel();

	/**
	 * SpreadDataModel calls this after each change it makes to a model got from getSpreadModel.
	 */
	void cacheSpreadModel(SpreadManager sm);
}
