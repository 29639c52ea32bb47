package kd.fi.bcm.formplugin.invest.multi;

import java.util.List;

import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

/**
 * What the list of investment work papers hands to the paper page: the papers to open
 * (bcm_invlimsheetentity).
 */
public class InvSheetReportPostman extends AbstractReportPostman {

	private static final long serialVersionUID = 1L;

	public InvSheetReportPostman(long modelId, List<Long> paperIds) {
		super(modelId, paperIds);
	}

	@Override
	public String getReportEntity() {
		return "bcm_invlimsheetentity";
	}

	/** The postman of the papers as the page's custom parameter "reportpostman" takes it. */
	public String serialize() {
		return ObjectSerialUtil.toByteSerialized(this);
	}
}
