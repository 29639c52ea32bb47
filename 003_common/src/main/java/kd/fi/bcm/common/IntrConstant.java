package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * Constants of inner-trade reports. Field data types are those of DataTypeEnum: amounts ("1") are
 * summed over the rows of a key and converted between currencies; amounts and plain numbers ("2")
 * are kept as numbers (a missing one reads as zero).
 */
public final class IntrConstant {

	/** The data types summed and converted: amounts. */
	public static final List<String> DIGITAL_DATA_TYPE = Collections.unmodifiableList(Arrays.asList("1"));
	/** The data types kept as numbers: amounts and plain numbers. */
	public static final List<String> DB_DIGITAL_DATA_TYPE = Collections.unmodifiableList(Arrays.asList("1", "2"));

	/**
	 * Holds constants only and is never instantiated.
	 */
	private IntrConstant() {
	}

	/** The text (field INTR_000) that marks a merge row holding the difference of a seller and its buyers. */
	public static String getDiffText() {
		// The Chinese text is loaded under resource key IntrConstant_0 of module fi-bcm-common, so
		// that key must stay the same.
		return ResManager.loadKDString("差异", "IntrConstant_0", "fi-bcm-common", new Object[0]);
	}

	/** The business type (field INTR_001) of a seller's row that no buyer answers and no difference is checked for. */
	public static String getBisNoDiffType() {
		// Loaded under resource key IntrConstant_1 of the same module.
		return ResManager.loadKDString("无需核对", "IntrConstant_1", "fi-bcm-common", new Object[0]);
	}
}
