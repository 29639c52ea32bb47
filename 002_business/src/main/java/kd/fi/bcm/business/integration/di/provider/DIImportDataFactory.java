package kd.fi.bcm.business.integration.di.provider;

/**
 * The import service of a scheme's source system. Every source hands its rows over in a table
 * (see DIIntegrationUtil.getSourceTable), so one service imports from all of them.
 */
public class DIImportDataFactory {

	private DIImportDataFactory() {
	}

	public static IDIImportDataService getImportDataService(String isSrc) {
		// isSrc is not read, so every source gets a new DIImportDataService.
		return new DIImportDataService();
	}
}
