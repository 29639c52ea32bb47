package kd.fi.bcm.common.constant.invest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Constants of the investment work papers.
 * <p>
 * A relation unit of a paper is headed by its merge unit, its shareholder and its investee, one line
 * each (rows of a paper whose units float as columns, columns of one whose units float as rows). A
 * paper laid out by the 2.0 header settings (the sheet's user object "dimSetting_V2.0": the float
 * fields of the template, {"A":shown,"B":shown,"C":shown}, A the relation type, B the shareholder, C
 * the investee) has a fourth header line for the relation type when its field A is shown; an older
 * paper keeps the relation type on the merge unit's cell.
 */
public final class InvestConstant {

	/** The header lines every paper has: merge unit, shareholder, investee. */
	public static final int BASE_HEAD_LENGTH = 3;

	/** The float field of the relation type in the header settings. */
	public static final String RELATION_TYPE_FIELD = "A";

	/**
	 * Private so the class only holds constants and is never created.
	 */
	private InvestConstant() {
	}

	/** The number of header lines of a paper with the 2.0 header settings (null or blank: none). */
	public static int getSheetHeadLength(String dimSetting) {
		// Null or blank settings mean an older paper, which keeps the relation type on the merge
		// unit's cell, so it has three header lines.
		if (dimSetting == null || dimSetting.trim().isEmpty()) {
			return BASE_HEAD_LENGTH;
		}
		// Malformed JSON makes fastjson throw here.
		JSONObject fields = JSON.parseObject(dimSetting);
		// Only a shown field A adds the fourth line. {"A":true,"B":true,"C":false} gives 4;
		// {"A":false} or a missing A gives 3.
		return Boolean.TRUE.equals(fields.getBoolean(RELATION_TYPE_FIELD)) ? BASE_HEAD_LENGTH + 1 : BASE_HEAD_LENGTH;
	}
}
