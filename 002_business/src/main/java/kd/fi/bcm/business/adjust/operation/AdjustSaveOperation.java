package kd.fi.bcm.business.adjust.operation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;

/**
 * The save of an adjustment: the source types an adjustment keeps when it is edited and saved
 * again (those tied to a source: made by linkage, as a share of another org's adjustment, by an
 * investment work paper); any other source type becomes a manual one.
 */
public class AdjustSaveOperation {

	/** The source types (ElimRptAdjSourceTypeEnum values) a save keeps. */
	public static final Set<Integer> NOCHANGESOURCETYPESET = Collections
			.unmodifiableSet(new HashSet<>(Arrays.asList(ElimRptAdjSourceTypeEnum.LINK.getValue(),
					ElimRptAdjSourceTypeEnum.SHARE.getValue(), ElimRptAdjSourceTypeEnum.SHEETINV.getValue())));

	/**
	 * Only the constant is used, so the class is never instantiated. The set is unmodifiable, so
	 * callers cannot add source types to it at run time.
	 */
	private AdjustSaveOperation() {
	}
}
