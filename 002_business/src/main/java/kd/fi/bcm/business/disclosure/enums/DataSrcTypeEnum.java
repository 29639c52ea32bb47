package kd.fi.bcm.business.disclosure.enums;

/**
 * Where a disclosure dataset takes its data from (fidm_dataset.datasrctype): a consolidation or
 * report model of this platform, an indicator integration scheme, an integrated data source
 * (bcm_isngmodel, possibly on another platform) or a component.
 */
public enum DataSrcTypeEnum {

	/** The model the disclosure model is built on. */
	CURRENT_MODEL("1"),
	/** An indicator integration scheme. */
	INTEGRATION_SCHEME("2"),
	/** An integrated data source (bcm_isngmodel). */
	INTEGRATED_DATA_SOURCE("3"),
	/** A consolidation component. */
	COMPONENT("4"),
	/** A consolidation model. */
	MERGE_MODEL("5"),
	/** A report model. */
	RPT_MODEL("6");

	private final String type;

	DataSrcTypeEnum(String type) {
		this.type = type;
	}

	/** The code a dataset keeps. */
	public String getType() {
		return type;
	}

	/** The source type of a kept code; null when no type has it. */
	public static DataSrcTypeEnum getByType(String type) {
		// A null or unknown code gives null without throwing, since the comparison calls equals on
		// the enum's own code.
		for (DataSrcTypeEnum e : values()) {
			if (e.type.equals(type)) {
				return e;
			}
		}
		return null;
	}
}
