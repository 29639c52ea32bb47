package kd.fi.bcm.business.innertrade.report;

import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Names used by inner-trade reports.
 */
public final class IntrReportHelper {

	private IntrReportHelper() {
	}

	/**
	 * The number of the dimension a member field of an inner-trade table holds: the dimension whose
	 * number the field's number is, in any case ("entity": Entity, "internalcompany":
	 * InternalCompany); another field's number as it is (a user-defined dimension).
	 */
	public static String getDimNumber(String fieldNumber) {
		for (DimTypesEnum d : DimTypesEnum.values()) {
			// Case is ignored, so "ENTITY" and "entity" both give the enum's own number; the first
			// match in declaration order wins.
			if (d.getNumber().equalsIgnoreCase(fieldNumber)) {
				return d.getNumber();
			}
		}
		return fieldNumber;
	}
}
