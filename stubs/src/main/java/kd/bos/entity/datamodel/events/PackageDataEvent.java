package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in of the host's event when a list formats a cell: the column (the source), the row and the
 * value shown, which the listener may replace.
 */
public class PackageDataEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient DynamicObject rowData;
	private transient Object formatValue;

	public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
		super(source);
		this.rowData = rowData;
		this.formatValue = formatValue;
	}

	public DynamicObject getRowData() {
		return rowData;
	}

	public Object getFormatValue() {
		return formatValue;
	}

	public void setFormatValue(Object formatValue) {
		this.formatValue = formatValue;
	}
}
