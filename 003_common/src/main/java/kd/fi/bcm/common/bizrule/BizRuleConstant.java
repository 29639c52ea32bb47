package kd.fi.bcm.common.bizrule;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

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

	/**
	 * The short numbers of the dimensions of a rule's run context (org, year, period, scenario,
	 * currency, process): a formula taken from a report leaves their members out ("E@E01"), the run
	 * gives them.
	 */
	public static final List<String> CONTEXT_DIMS = Collections.unmodifiableList(Arrays.asList(
			SysDimensionEnum.Entity.getShortnumber(), SysDimensionEnum.Year.getShortnumber(),
			SysDimensionEnum.Period.getShortnumber(), SysDimensionEnum.Scenario.getShortnumber(),
			SysDimensionEnum.Currency.getShortnumber(), SysDimensionEnum.Process.getShortnumber()));

	/** The logic type of a visually configured rule's calculation entry. */
	public static final String LOGIC_TYPE_CALCULATE = "calculate";

	/** The form that edits a logic entry of a visually configured rule, by the entry's logic type. */
	public static final Map<String, String> LOGIC_FORM_MAP;

	static {
		// Built in a mutable map and then wrapped. A new logic type's form must be added here,
		// because the map cannot change after class initialization.
		Map<String, String> forms = new HashMap<>();
		forms.put(LOGIC_TYPE_CALCULATE, "bcm_bizrulelogicalcal");
		LOGIC_FORM_MAP = Collections.unmodifiableMap(forms);
	}

	/**
	 * Holds constants only and is never instantiated.
	 */
	private BizRuleConstant() {
	}

	/** The operation of an operation log entry: a new object saved. */
	public static String getOperationAddSave() {
		// Each log text is loaded under a BizRuleConstant_n key of module fi-bcm-common, so those
		// keys must stay the same.
		return ResManager.loadKDString("新增保存", "BizRuleConstant_0", "fi-bcm-common");
	}

	/** The operation of an operation log entry: an object changed and saved. */
	public static String getOperationUpdateSave() {
		return ResManager.loadKDString("修改保存", "BizRuleConstant_1", "fi-bcm-common");
	}

	/** The result of an operation log entry: done. */
	public static String getOperationStatusSuccess() {
		return ResManager.loadKDString("成功", "BizRuleConstant_2", "fi-bcm-common");
	}

	/** The result of an operation log entry: failed. */
	public static String getOperationStatusFail() {
		return ResManager.loadKDString("失败", "BizRuleConstant_3", "fi-bcm-common");
	}
}
