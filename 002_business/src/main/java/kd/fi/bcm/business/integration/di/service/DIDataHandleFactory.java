package kd.fi.bcm.business.integration.di.service;

/**
 * The plan-table service of a scheme's source system. Every source hands its rows over in a table
 * (see DIIntegrationUtil.getSourceTable), so one service builds the plan tables of all of them from
 * that table's columns; each call gets its own, as the service keeps the scheme it works on.
 */
public class DIDataHandleFactory {

	private DIDataHandleFactory() {
	}

	/**
	 * A new instance on every call, whatever the source; it holds the scheme it works on.
	 */
	public static IDIDataHandleService getDataHandleService(String isSrc) {
		return new DIDataHandleService();
	}
}
