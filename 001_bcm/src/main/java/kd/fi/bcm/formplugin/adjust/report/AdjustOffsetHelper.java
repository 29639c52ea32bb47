package kd.fi.bcm.formplugin.adjust.report;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Helpers of an adjustment's entry sheet: the size amounts may have (the entry rows keep them as
 * decimal(23,10)), the columns of one currency of a multi-currency adjustment ("debit_USD"), and
 * the scenario, year and period an adjustment is made in. The check of the debit and credit typed
 * into a line is AdjustPaperTemplateHelper.checkInputValueValid.
 */
public final class AdjustOffsetHelper {

	/** The most digits of an amount. */
	public static final int MONEY_PRECISION = 23;
	/** The most decimal places of an amount. */
	public static final int MONEY_SCALE = 10;

	private AdjustOffsetHelper() {
	}

	/** Whether the column's sign names an amount of one currency ("debit_USD", "credit_USD", "summoney_USD", "rate_USD"). */
	public static boolean isMultiCurrencyCol(String sign) {
		// Only the first underscore splits the sign: "debit_USD" gives "debit", and "debit_a_b"
		// also gives "debit".
		int i = sign == null ? -1 : sign.indexOf('_');
		// No underscore, a leading one ("_USD") or a trailing one ("debit_") means the column is
		// not a currency column.
		if (i <= 0 || i == sign.length() - 1) {
			return false;
		}
		String kind = sign.substring(0, i);
		return "debit".equals(kind) || "credit".equals(kind) || "summoney".equals(kind) || "rate".equals(kind);
	}

	/**
	 * The scenario, year and period of the adjustment (keys PresetConstant.SCENE_DIM, "Year",
	 * "Period"): each its member's id and number (number null when the member is not found).
	 */
	public static Map<String, Pair<Long, String>> getYearAndScenAndPeriod(AdjustModel model) {
		// Capacity 4 holds the three entries without resizing, since the threshold is 3 at load
		// factor 0.75.
		Map<String, Pair<Long, String>> map = new HashMap<>(4);
		map.put(PresetConstant.SCENE_DIM, Pair.onePair(model.getScenarioId(),
				number(MemberReader.findScenaMemberById(model.getModelId(), model.getScenarioId()))));
		map.put("Year", Pair.onePair(model.getYearId(), number(MemberReader.findFyMemberById(model.getModelId(), model.getYearId()))));
		map.put("Period", Pair.onePair(model.getPeriodId(),
				number(MemberReader.findPeriodMemberById(model.getModelId(), model.getPeriodId()))));
		return map;
	}

	private static String number(IDNumberTreeNode node) {
		// A member that is missing or not found gives a null number; its id stays in the pair.
		return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? null : node.getNumber();
	}

	/**
	 * The common dimensions (numbers in lower case) whose field an adjustment page of the process
	 * shows locked: the process and the currency, which the business type and the process decide
	 * (DC for a report adjustment, EC for the others).
	 */
	public static java.util.List<String> getLockedF7(String process) {
		java.util.List<String> locked = new java.util.ArrayList<>();
		// A null or empty process locks nothing.
		if (process != null && !process.isEmpty()) {
			locked.add(kd.fi.bcm.common.enums.DimTypesEnum.PROCESS.getNumber().toLowerCase(java.util.Locale.ENGLISH));
			locked.add(kd.fi.bcm.common.enums.DimTypesEnum.CURRENCY.getNumber().toLowerCase(java.util.Locale.ENGLISH));
		}
		return locked;
	}
}
