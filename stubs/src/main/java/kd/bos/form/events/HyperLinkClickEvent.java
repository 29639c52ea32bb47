package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in of the host's click on a hyperlink field of an entry grid or list: the field and the row.
 */
public class HyperLinkClickEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String fieldName;
	private final int rowIndex;

	public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
		super(source);
		this.fieldName = fieldName;
		this.rowIndex = rowIndex;
	}

	public String getFieldName() {
		return fieldName;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}
