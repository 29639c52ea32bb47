package kd.fi.bcm.business.invest.sheet;

import java.util.function.Consumer;

import kd.fi.bcm.business.invest.function.HexaConsumer;
import kd.fi.bcm.business.invest.function.PentaConsumer;
import kd.fi.bcm.business.invest.function.QuadraConsumer;
import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Walks the cells of an investment work paper.
 * <p>
 * The sheet's user objects startRow and startCol anchor the paper. With relation units floating as
 * columns (spread type 1), the header lines are the rows startRow, startRow+1, ... (merge unit,
 * shareholder, investee, and with the 2.0 header settings the relation type: see
 * InvestConstant.getSheetHeadLength), the extension members stand in column startCol below the
 * header, and relation unit k (1, 2, ... inv_relation_count) takes column startCol+k. With units
 * floating as rows (spread type 2) rows and columns swap: the header columns start at startCol, the
 * members stand in row startRow, and unit k takes row startRow+k. A paper without a separate
 * relation-type line keeps its unit's relation type on the merge unit's cell.
 */
public class InvPaperSheetIteratorService {

	public static final String START_ROW = "startRow";
	public static final String START_COL = "startCol";
	public static final String RELATION_COUNT = "inv_relation_count";
	public static final String DIM_SETTING = "dimSetting_V2.0";

	private final Sheet sheet;
	private final boolean floatRow;
	private final int startRow;
	private final int startCol;
	private final int headLength;

	public InvPaperSheetIteratorService(Sheet sheet, String spreadType) {
		this.sheet = sheet;
		this.floatRow = InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType);
		this.startRow = intObject(sheet.getUserObject(START_ROW));
		this.startCol = intObject(sheet.getUserObject(START_COL));
		this.headLength = InvestConstant.getSheetHeadLength((String) sheet.getUserObject(DIM_SETTING));
	}

	private static int intObject(Object value) {
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public boolean isFloatRow() {
		return floatRow;
	}

	public int getStartRow() {
		return startRow;
	}

	public int getStartCol() {
		return startCol;
	}

	/**
	 * The number of relation units laid out: the sheet's inv_relation_count, or (a paper without
	 * it) every line after the anchor along the floating direction.
	 */
	public int getRelationCount() {
		Object count = sheet.getUserObject(RELATION_COUNT);
		if (count instanceof Number) {
			return ((Number) count).intValue();
		}
		return Math.max(0, floatRow ? sheet.getMaxRowCount() - startRow - 1 : sheet.getMaxColumnCount() - startCol - 1);
	}

	/** The line (column, or row when units float as rows) of the first extension member. */
	public int getFirstAccLine() {
		return (floatRow ? startCol : startRow) + headLength;
	}

	/** The last line (column or row) an extension member may stand in. */
	public int getLastAccLine() {
		return (floatRow ? sheet.getMaxColumnCount() : sheet.getMaxRowCount()) - 1;
	}

	/** Gives the header cells of every relation unit: relation type, merge unit, shareholder, investee. */
	public void iterationRelationCell(QuadraConsumer<Cell, Cell, Cell, Cell> consumer) {
		int count = getRelationCount();
		for (int k = 1; k <= count; k++) {
			Cell[] head = headCells(unitLine(k));
			consumer.accept(head[0], head[1], head[2], head[3]);
		}
	}

	/** Gives the cell of every extension member line (those without a member too). */
	public void iterationAccCell(Consumer<Cell> consumer) {
		for (int line = getFirstAccLine(); line <= getLastAccLine(); line++) {
			consumer.accept(accCell(line));
		}
	}

	/**
	 * Gives the header cells of the relation unit on whose line the cell (row, col) lies and the
	 * extension member cell of its other line; the coordinate along the members' direction (the row
	 * when units float as columns) need not be a real one when only the header is wanted.
	 */
	public void findHeadCells(int row, int col, PentaConsumer<Cell, Cell, Cell, Cell, Cell> consumer) {
		Cell[] head = headCells(floatRow ? row : col);
		consumer.accept(head[0], head[1], head[2], head[3], accCell(floatRow ? col : row));
	}

	/**
	 * Gives, for every relation unit and every extension member line, the unit's header cells, the
	 * member cell and the value cell where the two meet.
	 */
	public void iterationValueCellAxis(HexaConsumer<Cell, Cell, Cell, Cell, Cell, Cell> consumer) {
		int count = getRelationCount();
		for (int k = 1; k <= count; k++) {
			int unit = unitLine(k);
			Cell[] head = headCells(unit);
			for (int line = getFirstAccLine(); line <= getLastAccLine(); line++) {
				Cell value = floatRow ? sheet.getCell(unit, line) : sheet.getCell(line, unit);
				consumer.accept(head[0], head[1], head[2], head[3], accCell(line), value);
			}
		}
	}

	/** The line (column, or row) of relation unit k (1 the first). */
	public int unitLine(int k) {
		return (floatRow ? startRow : startCol) + k;
	}

	/** The cell of the header line (0 merge unit, 1 shareholder, 2 investee, 3 relation type) of a unit's line. */
	public Cell headCell(int unitLine, int headIndex) {
		return floatRow ? sheet.getCell(unitLine, startCol + headIndex) : sheet.getCell(startRow + headIndex, unitLine);
	}

	/** The header cells of a unit's line: relation type (the merge unit's cell without its own line), merge unit, shareholder, investee. */
	public Cell[] headCells(int unitLine) {
		Cell org = headCell(unitLine, 0);
		Cell rlt = headLength > InvestConstant.BASE_HEAD_LENGTH ? headCell(unitLine, InvestConstant.BASE_HEAD_LENGTH) : org;
		return new Cell[] { rlt, org, headCell(unitLine, 1), headCell(unitLine, 2) };
	}

	/** The extension member cell of a line (a row when units float as columns). */
	public Cell accCell(int line) {
		return floatRow ? sheet.getCell(startRow, line) : sheet.getCell(line, startCol);
	}
}
