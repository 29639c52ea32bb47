package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The operation log of an adjustment operation: one entry per adjustment asked for, in the
 * application's log, telling the year, the period, the adjustment's number and whether the
 * operation succeeded on it.
 */
public interface IAdjustOperationLogService {

	/** The year (id) the adjustments are in. */
	long getYear();

	/** The period (id) the adjustments are in. */
	long getPeriod();

	/** Writes the entries of the operation (its name) on the adjustments, as the result tells. */
	default void writeOperationLog(OperationResult result, Long modelId, List<Long> pkids, String opName) {
		// A null or empty id list writes nothing and runs no query.
		if (pkids == null || pkids.isEmpty()) {
			return;
		}
		Set<Long> success = new HashSet<>(LongUtil.toLongList(result.getSuccessPkIds()));
		Set<Long> failed = new HashSet<>();
		// An error that names no adjustment (no pk value) marks none as failed.
		for (OperateErrorInfo error : result.getAllErrorInfo()) {
			if (error.getPkValue() != null) {
				failed.add(LongUtil.toLong(error.getPkValue()));
			}
		}
		// The year and period are looked up once and shared by every entry.
		String modelNum = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode year = MemberReader.findFyMemberById(modelNum, getYear());
		IDNumberTreeNode period = MemberReader.findPeriodMemberById(modelNum, getPeriod());
		List<AppLogInfo> logs = new ArrayList<>(pkids.size());
		// Entries follow the adjustments' numbers. An id asked for twice gives one entry, and an
		// id no longer stored gives none.
		for (DynamicObject adjust : QueryServiceHelper.query("bcm_rptadjust", "id,number",
				new QFilter("id", "in", pkids).toArray(), "number")) {
			// An adjustment counts as a success only when it is among the successes and no error
			// names it.
			boolean ok = success.contains(adjust.getLong("id")) && !failed.contains(adjust.getLong("id"));
			String outcome = ok ? ResManager.loadKDString("成功", "IAdjustOperationLogService_0", "fi-bcm-business")
					: ResManager.loadKDString("失败", "IAdjustOperationLogService_1", "fi-bcm-business");
			String description = String.format(ResManager.loadKDString("%1$s %2$s 调整分录%3$s%4$s%5$s。",
					"IAdjustOperationLogService_2", "fi-bcm-business"), year.getNumber(), period.getNumber(),
					adjust.getString("number"), opName, outcome);
			logs.add(OperationLogUtil.buildLogInfo(opName, description, modelId, "bcm_rptadjust"));
		}
		// All entries go to the log in one batch.
		ServiceFactory.getService(ILogService.class).addBatchLog(logs);
	}
}
