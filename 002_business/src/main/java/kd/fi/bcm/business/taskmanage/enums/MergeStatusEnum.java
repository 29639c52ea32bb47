package kd.fi.bcm.business.taskmanage.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The statuses of an org's data that the dashboard's status card counts, each under the column key
 * of the org rows the card builds: the flows in the org's own and in its parent's currency, the
 * calculation and the conversion, the archive (as the merge-control record keeps them, see
 * McStatus), the check-up ("C" passed; "U" a check not passed; "B" not calculated yet) and the
 * adjustments (1 some not audited, 0 all audited).
 */
public enum MergeStatusEnum {

	COL_FLOWSTATUS("flowstatus"),
	COL_PCFLOWSTATUS("pcflowstatus"),
	COL_CALCULATESTATUS("calculatestatus"),
	COL_PCCALCULATESTATUS("pccalculatestatus"),
	COL_ARCHIVESTATUS("archivestatus"),
	COL_CHKSTATUS("chkstatus"),
	COL_ADJUSTSTATUS("adjuststatus");

	private static final String MODULE = "fi-bcm-business";

	private final String colkey;

	MergeStatusEnum(String colkey) {
		this.colkey = colkey;
	}

	/** The code the card keeps its counts under (the name of the constant). */
	public String getCode() {
		// Counts are keyed by this name, so renaming a constant changes the keys the card reads.
		return name();
	}

	/** The key of the status in an org row. */
	public String getColkey() {
		return colkey;
	}

	/** The name shown for a status code of this kind ("null" or empty: the status not begun). */
	public String getStatusName(String code) {
		// A null code and the text "null" both mean not begun. Codes are trimmed, so padded codes
		// still match.
		String c = code == null || "null".equals(code) ? "" : code.trim();
		switch (this) {
			case COL_FLOWSTATUS:
			case COL_PCFLOWSTATUS:
				// Flow: the submit code is submitted and "B" is in process. Any other code,
				// including empty, is not begun.
				if (kd.fi.bcm.business.allinone.model.McStatus.Flow.SUBMIT.equals(c)) {
					return ResManager.loadKDString("已提交", "MergeStatusEnum_0", MODULE);
				}
				return "B".equals(c) ? ResManager.loadKDString("处理中", "MergeStatusEnum_1", MODULE)
						: ResManager.loadKDString("未开始", "MergeStatusEnum_2", MODULE);
			case COL_CALCULATESTATUS:
			case COL_PCCALCULATESTATUS:
				// Calculation: "C" is calculated, "E" failed and "B" needs recalculating. Any
				// other code is not calculated.
				if ("C".equals(c)) {
					return ResManager.loadKDString("已计算", "MergeStatusEnum_3", MODULE);
				}
				if ("E".equals(c)) {
					return ResManager.loadKDString("计算失败", "MergeStatusEnum_4", MODULE);
				}
				return "B".equals(c) ? ResManager.loadKDString("需重算", "MergeStatusEnum_5", MODULE)
						: ResManager.loadKDString("未计算", "MergeStatusEnum_6", MODULE);
			case COL_ARCHIVESTATUS:
				// Only "D" counts as archived.
				return "D".equals(c) ? ResManager.loadKDString("已归档", "MergeStatusEnum_7", MODULE)
						: ResManager.loadKDString("未归档", "MergeStatusEnum_8", MODULE);
			case COL_CHKSTATUS:
				if ("C".equals(c)) {
					return ResManager.loadKDString("校验通过", "MergeStatusEnum_9", MODULE);
				}
				return "U".equals(c) ? ResManager.loadKDString("校验未通过", "MergeStatusEnum_10", MODULE)
						: ResManager.loadKDString("未校验", "MergeStatusEnum_11", MODULE);
			// This branch covers COL_ADJUSTSTATUS, and any constant added later without a case of
			// its own. "1" has unaudited adjustments, "0" is all audited, anything else has no
			// adjustment status.
			default:
				if ("1".equals(c)) {
					return ResManager.loadKDString("有未审核调整", "MergeStatusEnum_12", MODULE);
				}
				return "0".equals(c) ? ResManager.loadKDString("调整已审核", "MergeStatusEnum_13", MODULE)
						: ResManager.loadKDString("无调整状态", "MergeStatusEnum_14", MODULE);
		}
	}
}
