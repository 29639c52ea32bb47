package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;

/**
 * A base point of a floating area: the cell the area floats from and the range its rows or
 * columns take once floated ("A3:D7", empty before).
 */
public class BasePointInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String basePoint;
	/**
	 * Null until setDynaRange is called; the base point itself never changes.
	 */
	private String dynaRange;

	public BasePointInfo(String basePoint) {
		this.basePoint = basePoint;
	}

	public String getBasePoint() {
		return basePoint;
	}

	public String getDynaRange() {
		return dynaRange;
	}

	public void setDynaRange(String dynaRange) {
		this.dynaRange = dynaRange;
	}
}
