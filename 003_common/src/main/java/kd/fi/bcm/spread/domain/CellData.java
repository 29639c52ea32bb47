package kd.fi.bcm.spread.domain;

import java.io.Serializable;

import kd.fi.bcm.spread.common.variant.Variant;

/**
 * The data of a cell at a moment: its value as a variant and its formula.
 */
public class CellData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed when made: Cell.getCellData builds a new one each call, so later changes to the cell
	 * are not seen here.
	 */
	private final Variant data;
	private final String formula;

	public CellData(Variant data, String formula) {
		this.data = data;
		this.formula = formula;
	}

	public Variant getData() {
		return data;
	}

	public String getFormula() {
		return formula;
	}
}
