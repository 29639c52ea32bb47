package kd.fi.bcm.business.invest.relation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The log of changes to the investment relations of a merge node (bcm_invrelationlog): what was
 * done is gathered first and saved as one row per entry, with the operation, the user and the time.
 */
public class InvRelationLogService {

	/** The operations a log entry is written for. */
	public enum OperationEnum {
		DISPATCH_CALCULATE("智能调度持股计算", "InvRelationLogService_0");

		private final String text;
		private final String key;

		OperationEnum(String text, String key) {
			this.text = text;
			this.key = key;
		}

		public String getName() {
			return ResManager.loadKDString(text, key, "fi-bcm-business");
		}
	}

	private final InvRelationLogContext context;
	/**
	 * Entries only build up here and are written when saveLogs is called, one row each, all under
	 * the same operation.
	 */
	private final List<String> entries = new ArrayList<>();

	private InvRelationLogService(InvRelationLogContext context) {
		this.context = context;
	}

	/** A log of the context that records no changes of single static relations, only what is logged to it. */
	public static InvRelationLogService logWithoutStaticChange(InvRelationLogContext context) {
		return new InvRelationLogService(context);
	}

	/** Logs a recalculation: which stock was calculated, the calculation type and range, and whether rules may run. */
	public void logReCalculate(boolean isCalcStaticStock, boolean isCalcDynamicStock, int calcType, int calcRange,
			boolean isSupportRuleExc) {
		// The calculation type and range are shown as their int codes; the flags are shown as
		// localized yes/no.
		entries.add(String.format(ResManager.loadKDString("重新计算：静态持股%1$s，动态持股%2$s，计算方式%3$s，计算范围%4$s，支持执行规则%5$s",
				"InvRelationLogService_1", "fi-bcm-business"), yesNo(isCalcStaticStock), yesNo(isCalcDynamicStock), calcType,
				calcRange, yesNo(isSupportRuleExc)));
	}

	/** Saves the gathered entries under the operation and forgets them. */
	public void saveLogs(OperationEnum operation) {
		// With no gathered entries, an empty array is saved.
		List<DynamicObject> logs = new ArrayList<>(entries.size());
		for (String entry : entries) {
			DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_invrelationlog");
			log.set("model", context.getModelId());
			log.set("scenario", context.getScenarioId());
			log.set("year", context.getYearId());
			log.set("period", context.getPeriodId());
			log.set("mergenode", context.getMergeNodeId());
			log.set("operation", operation.getName());
			log.set("content", entry);
			// Every row gets the current request's user and the time of this call.
			log.set("creator", Long.valueOf(RequestContext.get().getUserId()));
			log.set("createtime", new Date());
			logs.add(log);
		}
		SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
		// Cleared only after the save returns, so a failed save leaves the entries for another
		// try.
		entries.clear();
	}

	private static String yesNo(boolean b) {
		return b ? ResManager.loadKDString("是", "InvRelationLogService_2", "fi-bcm-business")
				: ResManager.loadKDString("否", "InvRelationLogService_3", "fi-bcm-business");
	}
}
