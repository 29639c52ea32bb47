package kd.fi.bcm.formplugin.invest.multi;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * The working state of a tab of a multi-sheet page: the report it shows (an object of the report
 * entity with its spreadsheet model in "data", the sheet the user sees in "spreadjson" and its
 * state in "from"), the model, and the spreadsheet model as the user left it. It is kept in the
 * page cache under its cache key.
 */
public class SheetTabModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String reportEntity;
	private final String tabKey;
	private final long modelid;
	private Object reportId;
	private SpreadManager spreadModel;
	private String spreadJson;
	private String status;

	public SheetTabModel(String reportEntity, String tabKey, long modelid, Object reportId) {
		this.reportEntity = reportEntity;
		this.tabKey = tabKey;
		this.modelid = modelid;
		this.reportId = reportId;
		reInitSpreadModel();
	}

	/** The key the tab's state is kept under in the page cache (the prefix of its other entries too). */
	public String getCacheKey() {
		return "sheettab_" + tabKey;
	}

	public long getModelid() {
		return modelid;
	}

	public Object getReportId() {
		return reportId;
	}

	/** Shows another report in the tab: its saved state is read. */
	public void setReportId(Object reportId) {
		this.reportId = reportId;
		reInitSpreadModel();
	}

	public SpreadManager getSpreadModel() {
		return spreadModel;
	}

	public void setSpreadModel(SpreadManager spreadModel) {
		this.spreadModel = spreadModel;
	}

	/** The sheet the user sees, as saved. */
	public String getSpreadJson() {
		return spreadJson;
	}

	public void setSpreadJson(String spreadJson) {
		this.spreadJson = spreadJson;
	}

	/** The saved state of the report (its "from"). */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/** Takes the report as last saved: its spreadsheet model, its sheet and its state (changes since are dropped). */
	public void reInitSpreadModel() {
		DynamicObject report = QueryServiceHelper.queryOne(reportEntity, "id,data,spreadjson,from",
				new QFilter("id", "=", reportId).toArray());
		if (report == null) {
			spreadModel = JsonSerializerUtil.toSpreadManager(null);
			spreadJson = null;
			status = null;
			return;
		}
		spreadModel = JsonSerializerUtil.toSpreadManager(report.getString("data"));
		spreadJson = report.getString("spreadjson");
		status = report.getString("from");
	}
}
