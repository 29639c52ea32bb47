package kd.fi.bcm.business.integration.di.service;

/**
 * Prepares the plan tables of a data-integration scheme: the import table and its comparison copy
 * of one year and period (see DIIntegrationUtil.getLevelTable).
 */
public interface IDIDataHandleService {

	/** Creates the plan tables of the scheme for the year and period when they do not exist yet. */
	void createPlan(long schemeId, long yearId, long periodId);
}
