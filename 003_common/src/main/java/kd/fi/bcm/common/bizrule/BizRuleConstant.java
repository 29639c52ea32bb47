package kd.fi.bcm.common.bizrule;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.PresetConstant;

/**
 * Constants of business rules.
 */
public final class BizRuleConstant {

	/**
	 * The dimensions a rule is run for (its execution context): org, year, period, scenario,
	 * currency and process. A rule's scope may not name other members of them.
	 */
	public static final Set<String> ExecuteDims = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
			PresetConstant.ENTITY_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM,
			PresetConstant.CURRENCY_DIM, PresetConstant.PROCESS_DIM)));

	/** The logic type of a visually configured rule's calculation entry. */
	public static final String LOGIC_TYPE_CALCULATE = "calculate";

	/** The form that edits a logic entry of a visually configured rule, by the entry's logic type. */
	public static final Map<String, String> LOGIC_FORM_MAP;

	static {
		Map<String, String> forms = new HashMap<>();
		forms.put(LOGIC_TYPE_CALCULATE, "bcm_bizrulelogicalcal");
		LOGIC_FORM_MAP = Collections.unmodifiableMap(forms);
	}

	private BizRuleConstant() {
	}
}
