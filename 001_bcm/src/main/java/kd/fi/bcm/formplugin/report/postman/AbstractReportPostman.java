package kd.fi.bcm.formplugin.report.postman;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a list hands to the page that opens its reports (serialized in the page's custom parameter
 * "reportpostman"): the model, the reports to open as tabs (ids of the report entity, the first
 * one selected) and the page of the list. A subclass names the entity the reports are kept in.
 */
public abstract class AbstractReportPostman implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long modelId;
	private final List<Long> reportIds = new ArrayList<>();
	/**
	 * Not final. It is null until setListPageId is called.
	 */
	private String listPageId;

	protected AbstractReportPostman(long modelId, List<Long> reportIds) {
		this.modelId = modelId;
		// Null counts as no reports. The ids are copied, so later changes to the caller's list do
		// not reach this one.
		if (reportIds != null) {
			this.reportIds.addAll(reportIds);
		}
	}

	/** The entity the reports are kept in. */
	public abstract String getReportEntity();

	public long getModelId() {
		return modelId;
	}

	/**
	 * Returns the held list itself, so changes through it change what is sent.
	 */
	public List<Long> getReportIds() {
		return reportIds;
	}

	public String getListPageId() {
		return listPageId;
	}

	public void setListPageId(String listPageId) {
		this.listPageId = listPageId;
	}
}
