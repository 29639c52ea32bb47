package kd.fi.bcm.formplugin.report;

import java.util.List;

/**
 * The report list's print of several reports: the reports exported as by ReportMultiExportService
 * for the print preview, so no download links are recorded for them.
 */
public class NewReportMultiPrintService extends ReportMultiExportService {

	private static final long serialVersionUID = 1L;

	public NewReportMultiPrintService(long modelId, long scenarioId, long yearId, long periodId, List<Long> templateIds, List<Long> orgIds) {
		super(modelId, scenarioId, yearId, periodId, templateIds, orgIds);
	}

	@Override
	public PageSourceEnum getPageSourceEnum() {
		return PageSourceEnum.PRINT;
	}
}
