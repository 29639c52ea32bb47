package kd.fi.bcm.business.invest.sheet;

import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Where the values of an investment work paper lie (see InvPaperSheetIteratorService for the
 * layout): the first row and column of the value area and its last row.
 */
public class PositionInfo {

	private final InvPaperSheetIteratorService layout;
	private final Sheet sheet;

	public PositionInfo(Sheet sheet, boolean isFloatRow) {
		this.sheet = sheet;
		this.layout = new InvPaperSheetIteratorService(sheet, isFloatRow
				? InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode()
				: InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode());
	}

	/** The first column of values: the first unit's (units as columns) or the first member's. */
	public int formulaStartCol() {
		return layout.isFloatRow() ? layout.getFirstAccLine() : layout.unitLine(1);
	}

	/** The first row of values: the first member's (units as columns) or the first unit's. */
	public int formulaStartRow() {
		return layout.isFloatRow() ? layout.unitLine(1) : layout.getFirstAccLine();
	}

	/** The last row of values: the last member line, or the last unit's row when units float as rows. */
	public int endRow() {
		return layout.isFloatRow() ? layout.unitLine(layout.getRelationCount()) : sheet.getMaxRowCount() - 1;
	}
}
