package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The process members of a model's report data: those of an org's data in its own currency
 * (ERptProcess) and those of its data converted into its parent's (RptProcess), the same sets the
 * merge control reads its check results of ("erpt" and "rpt").
 */
public final class ParamConstant {

	/** The processes of an org's report in its own currency. */
	public static final Set<String> ERptProcess = Collections
			.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("EIRpt", "ERAdj", "ERpt")));

	/** The processes of an org's report converted into its parent's currency. */
	public static final Set<String> RptProcess = Collections
			.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("IRpt", "RAdj", "Rpt")));

	/**
	 * Both sets are LinkedHashSets, so they iterate in the order listed, e.g. EIRpt, ERAdj, ERpt.
	 */
	private ParamConstant() {
	}
}
