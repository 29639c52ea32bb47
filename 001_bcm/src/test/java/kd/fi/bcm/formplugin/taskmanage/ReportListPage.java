package kd.fi.bcm.formplugin.taskmanage;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;

/**
 * The part of the report list (bcm_report_list) the user task tree talks to, for the tests: it
 * keeps the templates of the activity the tree sends, as the report list does.
 */
public class ReportListPage extends AbstractBaseFormPlugin implements MainPage {

	/**
	 * Every command the tree sends goes to the helper. The tests then read back the template ids
	 * it keeps on this view.
	 */
	@Override
	public void dealMsg(CommandParam com) {
		TaskReportHelper.saveTemplateIdByUserTask(getView(), com);
	}
}
