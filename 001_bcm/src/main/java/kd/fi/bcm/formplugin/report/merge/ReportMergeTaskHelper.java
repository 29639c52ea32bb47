/*
 * Dispatches realtime scheduled jobs that run a report merge or conversion from a form plugin, and
 * builds the ExecuteContext those jobs read. Type "1" selects ReportMergeTask with the
 * "mergeTaskCloseBack" callback; any other type selects ReportConvertTask, names the job with the
 * org number plus "折算" and uses "convertTaskCloseBack". Type "3" also adds the onlyExecRules flag
 * that ReportConvertTask reads. The context is serialized into the job parameters under
 * "executeContext".
 */
package kd.fi.bcm.formplugin.report.merge;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class ReportMergeTaskHelper {

	/**
	 * Task classes are named by string so the scheduler can load them by class name.
	 */
	private static final String TASK_CLASS_MERGE_NAME = "kd.fi.bcm.formplugin.report.merge.ReportMergeTask";

	private static final String TASK_CLASS_CONVERT_NAME = "kd.fi.bcm.formplugin.report.merge.ReportConvertTask";

	/**
	 * type "1" merges, "3" runs only business rules, and any other value runs a full conversion.
	 */
	public static void createTask(AbstractFormPlugin plugin, ExecuteContext executeContext, String type) {
		JobInfo jobInfo = new JobInfo();
		IFormView view = plugin.getView();
		jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setId(UUID.randomUUID().toString());
		// Default for merge jobs; the convert branch replaces it so the plugin can tell which job
		// closed.
		CloseCallBack closeCallBack = new CloseCallBack(plugin, "mergeTaskCloseBack");
		String orgNumber = executeContext.getOrg().getNumber();
		// Used only in the convert branch, where the job name is the org number followed by "折算".
		StringBuilder sb = new StringBuilder(orgNumber);
		if ("1".equalsIgnoreCase(type)) {
			jobInfo.setName(ResManager.loadKDString("按报表合并汇总", "ReportMergeTaskHelper_0", "fi-bcm-formplugin", new Object[] {}));
			jobInfo.setTaskClassname(TASK_CLASS_MERGE_NAME);
		} else {
			sb.append(ResManager.loadKDString("折算", "ReportMergeTaskHelper_1", "fi-bcm-formplugin",
					new Object[] {}));
			jobInfo.setName(sb.toString());
			jobInfo.setTaskClassname(TASK_CLASS_CONVERT_NAME);
			closeCallBack = new CloseCallBack(plugin, "convertTaskCloseBack");
		}
		Map<String, Object> params = new HashMap<>();
		// Serialized to a string; ReportConvertTask restores it with
		// ObjectSerialUtil.deSerializedBytes.
		params.put("executeContext", ObjectSerialUtil.toByteSerialized(executeContext));
		if("3".equalsIgnoreCase(type)) {
			// 仅执行业务规则
			params.put("onlyExecRules", Boolean.TRUE);
		}
		jobInfo.setParams(params);
		// Runs under the caller's language and user id so loaded strings and user fields match the
		// requester.
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
		clientJobInfo.setCloseCallBack(closeCallBack);
		// Lets the user send the job to the background; the close callback still fires on its
		// page.
		clientJobInfo.setCanBackground(true);
		clientJobInfo.setTimeout(3600);
		clientJobInfo.setParentPageId(view.getPageId());
		JobForm.dispatch(clientJobInfo, view);
	}

	public static ExecuteContext getReportListCslExecuteContext(DynamicObject model, DynamicObject scenario,
																DynamicObject year, DynamicObject period, DynamicObject org) {

		// Argument order is model, org, year, period, scenario, each reduced to its id and number.
		ExecuteContext ctx = new ExecuteContext(SimpleItem.newOne(model.getLong("id"), model.getString("number")),
				SimpleItem.newOne(org.getLong("id"), org.getString("number")),
				SimpleItem.newOne(year.getLong("id"), year.getString("number")),
				SimpleItem.newOne(period.getLong("id"), period.getString("number")),
				SimpleItem.newOne(scenario.getLong("id"), scenario.getString("number")), false);

		ctx.setUserId(Long.parseLong(RequestContext.get().getUserId()));
		// Marks the context as started from a report, not as a consolidation run.
		ctx.setFromRpt(true);
		ctx.setCsl(false);
		// 规则跳过标记
		ctx.setSkipCheck(true);
		ctx.setSkipPcRule(true);
		ctx.setSkipEcRule(true);
		ctx.setSkipInvElim(true);
		return ctx;
	}

}
