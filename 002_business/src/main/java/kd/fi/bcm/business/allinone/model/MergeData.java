package kd.fi.bcm.business.allinone.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The merge-control record of one org in a scenario, year and period (a loaded bcm_mcstatus row,
 * saved back when a job changes it) and the status read from it.
 */
public class MergeData {

	private final DynamicObject ecData;

	private final DynamicObject pcData;

	public MergeData(DynamicObject ecData) {
		// No record of the parent's currency.
		this(ecData, null);
	}

	public MergeData(DynamicObject ecData, DynamicObject pcData) {
		this.ecData = ecData;
		this.pcData = pcData;
	}

	/** The record (bcm_mcstatus) of the org's data converted into its parent's currency; null when none. */
	public DynamicObject getPcData() {
		return pcData;
	}

	/** The record (bcm_mcstatus) of the org's own currency. */
	public DynamicObject getEcData() {
		return ecData;
	}

	/** The status as the record holds it now. */
	public McStatus getMergeStatus() {
		// Read anew at each call, so it shows changes made to the record since loading.
		return McStatus.of(ecData);
	}

	public long getOrgId() {
		// The id of the record's org reference.
		return ecData.getLong("entity_id");
	}
}
