package kd.fi.bcm.common.enums.integration;

/**
 * The adapters of the report-data service (IntegrationServiceHelper): which application's reports
 * a request reads and in which form it hands them on. IERP2EASCSL reads this application's
 * consolidation reports for a consolidation system outside (an EAS system).
 */
public enum AdapterEnum {

	IERP2EASCSL;

	/** The adapter named by the text or the adapter itself; null for any other value. */
	public static AdapterEnum of(Object value) {
		// An adapter passes straight through; any other value is matched by its toString() text.
		if (value instanceof AdapterEnum) {
			return (AdapterEnum) value;
		}
		if (value != null) {
			for (AdapterEnum e : values()) {
				// The name must match exactly, so "ierp2eascsl" gives null.
				if (e.name().equals(value.toString())) {
					return e;
				}
			}
		}
		return null;
	}
}
