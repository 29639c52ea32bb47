package kd.fi.bcm.business.integration.di.service;

import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/**
 * The query service of the plan tables for a scheme's source system: the DI products' schemes map
 * the source dimensions only; an extended source's schemes also show the extension dimensions.
 */
public class DIDataQueryFactory {

	private DIDataQueryFactory() {
	}

	public static IDIDataQueryService getDataQueryService(String isSrc) {
		// Any source that is not a DI product, an unknown one included, gets the extended service.
		return IntegrateProductEnum.isDIProduct(isSrc) ? new DIDataQueryService() : new DIExDataQueryService();
	}
}
