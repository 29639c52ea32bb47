package kd.fi.bcm.formplugin.report;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * The plug-in of the report list (bcm_report_list): the reports of a model's templates and orgs to
 * fill in, narrowed by the user's filter plan picked in its field "screenlist" (see
 * {@link ReportListContextProvider}).
 */
public class ReportListPlugin extends AbstractBaseFormPlugin {

	/** The value of a field of the list's header (screenlist: the filter plan picked, or null). */
	public Object getValue(String key) {
		return getModel().getValue(key);
	}
}
