package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Numbers of the preset dimensions of a model and of preset members the code pins cube cells to.
 */
public final class PresetConstant {

	/**
	 * These are dimension numbers as the cube names them; each preset member list below starts
	 * with its dimension's root member.
	 */
	public static final String ENTITY_DIM = "Entity";
	public static final String ACCOUNT_DIM = "Account";
	public static final String FY_DIM = "Year";
	public static final String PERIOD_DIM = "Period";
	public static final String SCENE_DIM = "Scenario";
	public static final String CURRENCY_DIM = "Currency";
	public static final String PROCESS_DIM = "Process";
	public static final String AUDITTRIAL_DIM = "AuditTrail";
	/**
	 * Also the number of the root member, the first entry of CHANGETYPE_MEMS.
	 */
	public static final String CHANGETYPE_DIM = "ChangeType";
	/**
	 * Also the number of the root member, the first entry of INTERNALCOMPANY_MEMS.
	 */
	public static final String INTERCOMPANY_DIM = "InternalCompany";

	/**
	 * Preset members of the change-type dimension: its root, then the ending balance (the member
	 * that holds a value when no change type is meant, e.g. an exchange rate).
	 */
	public static final List<String> CHANGETYPE_MEMS = Collections.unmodifiableList(Arrays.asList("ChangeType", "EndingBalance"));

	/**
	 * Preset members of the intercompany dimension: its root, the total of the counterparties, and
	 * the member for no counterparty.
	 */
	public static final List<String> INTERNALCOMPANY_MEMS = Collections.unmodifiableList(Arrays.asList("InternalCompany", "ICTotal", "ICNone"));

	/** Preset members of the multi-GAAP dimension: its root, then the member for no GAAP. */
	public static final List<String> RULE_MEMS = Collections.unmodifiableList(Arrays.asList("MultiGAAP", "MGNone"));

	/**
	 * Holds constants only and is never instantiated.
	 */
	private PresetConstant() {
	}
}
