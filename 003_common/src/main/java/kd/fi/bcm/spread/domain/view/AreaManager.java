package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * The areas of a spreadsheet that a template defines: their positions (ranges, base points,
 * extension and sequence settings).
 */
public class AreaManager implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the order of adding; a position equal to one already held is not added again.
	 */
	private final Set<PositionInfo> positionInfos = new LinkedHashSet<>();

	/** The areas' positions (the set itself). */
	public Set<PositionInfo> getPostionInfoSet() {
		return positionInfos;
	}
}
