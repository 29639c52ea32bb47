package kd.fi.bcm.spread.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the status bar under a spreadsheet shows: the status of the sheet's object and a text about
 * the selected cells (their names, sums).
 */
public class StatusBarModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String status;
	private String cellNameStr;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCellNameStr() {
		return cellNameStr;
	}

	public void setCellNameStr(String cellNameStr) {
		this.cellNameStr = cellNameStr;
	}

	/** The content as the client's status bar takes it. */
	public Map<String, Object> toMap() {
		// Built per call; a field that is null is left out of the map rather than sent as null,
		// and the LinkedHashMap keeps "status" ahead of "cellname".
		Map<String, Object> m = new LinkedHashMap<>();
		if (status != null) {
			m.put("status", status);
		}
		if (cellNameStr != null) {
			m.put("cellname", cellNameStr);
		}
		return m;
	}
}
