package kd.fi.bcm.business.formula.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.param.ParamItem;

/**
 * GetDimAttr(dimension[.member], attribute): an attribute of a dimension member (the EC code or
 * name of an org, the type, direction or rate of an account, a defined property). Without a member
 * the member of the formula's own cell is taken (dimension number to member number); a formula on
 * a row or column dimension carries that binding ("dimNum", "dimMemNum").
 */
public class GetDimAttrFormula extends Formula {

	public static final String NAME = "GetDimAttr";

	private Map<String, String> dim2MemMap = new HashMap<>(16);
	/**
	 * Stays null unless set; unlike dim2MemMap, callers must check it.
	 */
	private Map<String, String> colRowDim;

	public GetDimAttrFormula(List<ParamItem> params) {
		super(NAME, params);
	}

	/** The formula of a text "GetDimAttr(...)". */
	public static GetDimAttrFormula parse(String text) {
		// The arguments are read from the text by Formula.parseParams; the member binding maps are
		// not filled here and start empty or null.
		return new GetDimAttrFormula(parseParams(text));
	}

	/** Dimension number to member number of the formula's own cell. */
	public Map<String, String> getDim2MemMap() {
		return dim2MemMap;
	}

	public void setDim2MemMap(Map<String, String> dim2MemMap) {
		// Null is replaced by an empty map, so getDim2MemMap never returns null.
		this.dim2MemMap = dim2MemMap == null ? new HashMap<>(16) : dim2MemMap;
	}

	/** The row or column binding ("dimNum", "dimMemNum"); null when the formula has none. */
	public Map<String, String> getColRowDim() {
		return colRowDim;
	}

	public void setColRowDim(Map<String, String> colRowDim) {
		this.colRowDim = colRowDim;
	}
}
