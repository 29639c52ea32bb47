package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

/**
 * The position of an area a template defines on a spreadsheet: its range ("A1:D9"), its base
 * points (where rows or columns float from), and, for an extension area, how it extends, or, for a
 * sequence area (a journal-like list), its sequence settings.
 */
public class PositionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String areaRange;
	/**
	 * There is no setter, so callers add and remove base points on this list directly.
	 */
	private final List<BasePointInfo> basePoints = new ArrayList<>();
	/**
	 * Both stay null until set. Nothing here stops an area from having extend info and sequence
	 * info at once, or neither.
	 */
	private ExtendInfo extendInfo;
	private SequenceInfo sequenceInfo;

	public PositionInfo(String areaRange) {
		this.areaRange = areaRange;
	}

	/** The range of the area, "START:END" in A1 style. */
	public String getAreaRange() {
		return areaRange;
	}

	/** The base points of the area (the list itself). */
	public List<BasePointInfo> getBasePoints() {
		return basePoints;
	}

	public ExtendInfo getExtendInfo() {
		return extendInfo;
	}

	public void setExtendInfo(ExtendInfo extendInfo) {
		this.extendInfo = extendInfo;
	}

	public SequenceInfo getSequenceInfo() {
		return sequenceInfo;
	}

	public void setSequenceInfo(SequenceInfo sequenceInfo) {
		this.sequenceInfo = sequenceInfo;
	}

	/** How an extension area extends: by columns (colChange) or by rows. */
	public static class ExtendInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * True means the area grows by columns; false means it grows by rows.
		 */
		private final boolean colChange;

		public ExtendInfo(boolean colChange) {
			this.colChange = colChange;
		}

		public boolean isColChange() {
			return colChange;
		}
	}

	/** The settings of a sequence area: the entity its rows list. */
	public static class SequenceInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String entity;

		public SequenceInfo(String entity) {
			this.entity = entity;
		}

		public String getEntity() {
			return entity;
		}
	}
}
