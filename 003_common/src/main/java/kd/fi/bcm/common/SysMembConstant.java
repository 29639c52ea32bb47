package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Sets of preset members the code tells apart by number.
 */
public final class SysMembConstant {

	/**
	 * The currency variables: members of the currency dimension that stand for an org's currency
	 * (its own, its parent's, the default and the original currency) rather than a currency.
	 */
	public static final Set<String> CurrencyVariable = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("EC", "PC", "DC", "OC")));

	/** The report process members, external (EIRpt) and internal (IRpt). */
	public static final Set<String> EIRptAndIRptSet = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("EIRpt", "IRpt")));

	/** The report adjustment process members, external (ERAdj) and internal (RAdj). */
	public static final Set<String> EAdjAndRAdjSet = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("ERAdj", "RAdj")));

	/**
	 * The sets are HashSets, so their iteration order is not fixed; read them only with contains.
	 */
	private SysMembConstant() {
	}
}
