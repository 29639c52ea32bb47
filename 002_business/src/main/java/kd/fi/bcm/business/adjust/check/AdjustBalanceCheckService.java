package kd.fi.bcm.business.adjust.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Whether the debit and credit of an adjustment's lines balance as its balance type asks: the
 * lines on its sheet are totalled by group (column groupnum; lines of no group under ""), by group
 * and org (Entity column) for the org balance, as a whole for the whole-adjustment balance. The
 * columns are found by the signs of the sheet's header (row 0, user object entitysign; a
 * dimension column by its dimension).
 */
public class AdjustBalanceCheckService {

	private final long modelId;

	public AdjustBalanceCheckService(long modelId) {
		this.modelId = modelId;
	}

	public long getModelId() {
		return modelId;
	}

	/** The totals of the rows by the adjustment's own balance type. */
	public Map<String, AdjustBalanceCheckModel> checkAdjustBalance(boolean calcBefore, AdjustModel model, Sheet sheet, List<Integer> rows) {
		return checkAdjustBalance(calcBefore, model.getBalancetype(), model, sheet, rows);
	}

	/**
	 * The totals of the rows by the balance type (its index): calcBefore totals the amounts before
	 * conversion (columns cvtbeforedebit, cvtbeforecredit) where the sheet has them.
	 */
	public Map<String, AdjustBalanceCheckModel> checkAdjustBalance(boolean calcBefore, int balanceType, AdjustModel model, Sheet sheet,
			List<Integer> rows) {
		BalanceTypeEnum type = BalanceTypeEnum.getEnumByIndex(balanceType);
		Map<String, Integer> index = headerIndex(sheet);
		// Before-conversion columns are used only when asked for and present on the sheet.
		// Otherwise debit and credit are totalled.
		Integer debitCol = calcBefore && index.containsKey("cvtbeforedebit") ? index.get("cvtbeforedebit") : index.get("debit");
		Integer creditCol = calcBefore && index.containsKey("cvtbeforecredit") ? index.get("cvtbeforecredit") : index.get("credit");
		Integer groupCol = index.get("groupnum");
		Integer orgCol = index.get("Entity");
		Map<String, AdjustBalanceCheckModel> result = new LinkedHashMap<>();
		for (int row : rows) {
			// With no groupnum column, every line falls under the group "".
			String group = groupCol == null ? "" : text(sheet.getCell(row, groupCol).getValue());
			String key;
			switch (type) {
			case ALL_BALANCE:
				key = "";
				break;
			case ORG_BALANCE:
				// Worked example: group "G1" and org "E01" give the key "G1|E01". A missing org
				// column leaves "G1|".
				key = group + "|" + (orgCol == null ? "" : text(sheet.getCell(row, orgCol).getUserObject("membnumber")));
				break;
			default:
				key = group;
				break;
			}
			// The map keeps first-seen order, so messages follow the order of the lines.
			result.computeIfAbsent(key, AdjustBalanceCheckModel::new).add(row, amount(sheet, row, debitCol), amount(sheet, row, creditCol));
		}
		return result;
	}

	/** The messages of the parts that do not balance as the type asks (none for an unbalanced type). */
	public List<String> getNonBalanceDataWithInfo(BalanceTypeEnum type, Map<String, AdjustBalanceCheckModel> totals) {
		List<String> infos = new ArrayList<>();
		if (type == BalanceTypeEnum.UNBALANCE) {
			return infos;
		}
		for (AdjustBalanceCheckModel part : totals.values()) {
			if (part.isBalance()) {
				continue;
			}
			// An empty key is the whole adjustment under whole-adjustment balance, and otherwise
			// the lines of no group.
			String what = part.getKey().isEmpty()
					? (type == BalanceTypeEnum.ALL_BALANCE ? ResManager.loadKDString("分录", "AdjustBalanceCheckService_0", "fi-bcm-business")
							: ResManager.loadKDString("未分组的分录行", "AdjustBalanceCheckService_1", "fi-bcm-business"))
					: part.getKey();
			// Trailing zeros are stripped for display. For example, 100.00 shows as 100.
			infos.add(String.format(ResManager.loadKDString("%1$s借贷不平衡：借方%2$s，贷方%3$s。", "AdjustBalanceCheckService_2",
					"fi-bcm-business"), what, part.getDebitSum().stripTrailingZeros().toPlainString(),
					part.getCreditSum().stripTrailingZeros().toPlainString()));
		}
		return infos;
	}

	/** The columns of the header by sign: a member column by its dimension's number, else its entitysign. */
	static Map<String, Integer> headerIndex(Sheet sheet) {
		Map<String, Integer> index = new LinkedHashMap<>();
		for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
			Cell head = sheet.getCell(0, col);
			Object sign = head.getUserObject("entitysign");
			if (sign == null) {
				continue;
			}
			String s = sign.toString();
			// A dimension column (sign "bcm_...", except bcm_mergenode) is keyed by its dimension
			// number, such as "Entity". A later column with the same key replaces an earlier one.
			index.put(s.startsWith("bcm_") && !"bcm_mergenode".equals(s) && head.getDimension(0) != null
					? head.getDimension(0).getNumber() : s, col);
		}
		return index;
	}

	private static BigDecimal amount(Sheet sheet, int row, Integer col) {
		if (col == null) {
			return BigDecimal.ZERO;
		}
		Variant v = sheet.getCell(row, col).getVariant();
		// An empty or non-numeric cell counts as zero, and so does a missing column.
		return v.isNumeric() ? v.toBigDecimal() : BigDecimal.ZERO;
	}

	private static String text(Object value) {
		return value == null ? "" : value.toString().trim();
	}
}
