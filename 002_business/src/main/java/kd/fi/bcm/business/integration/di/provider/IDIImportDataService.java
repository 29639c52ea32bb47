package kd.fi.bcm.business.integration.di.provider;

import java.util.Map;

/**
 * Takes a scheme's source rows of one execution context into the scheme's import table.
 */
public interface IDIImportDataService {

	/**
	 * Imports the source rows that the scheme's member mappings send to the context's members into
	 * the import table of the year and period, as the rows of the execution record (the rows it had
	 * are replaced). The result: "success" (Boolean), "msg" (the filter the rows were taken with, or
	 * why nothing was imported) and "total_count" (Integer, the rows taken).
	 */
	Map<String, Object> importData(long schemeId, long executeId, long modelId, long scenarioId, long yearId,
			long periodId, long currencyId, long orgId);
}
