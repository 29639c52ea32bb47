package kd.fi.bcm.formplugin.invest.multi;

import java.io.Serializable;

/**
 * A tab of a multi-sheet page: the report it shows (its id in the report entity), the template the
 * report was made from, the tab's key and the name shown on it.
 */
public class SheetTabInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object reportId;
	private Object templateId;
	private String tabKey;
	private String tabName;

	public SheetTabInfo(Object reportId, Object templateId, String tabKey, String tabName) {
		this.reportId = reportId;
		this.templateId = templateId;
		this.tabKey = tabKey;
		this.tabName = tabName;
	}

	public Object getReportId() {
		return reportId;
	}

	public void setReportId(Object reportId) {
		this.reportId = reportId;
	}

	public Object getTemplateId() {
		return templateId;
	}

	public String getTabKey() {
		return tabKey;
	}

	public String getTabName() {
		return tabName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}
}
