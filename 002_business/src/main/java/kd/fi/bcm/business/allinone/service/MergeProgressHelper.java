package kd.fi.bcm.business.allinone.service;

import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The progress records of the merge control's runs (bcm_mergeprogressentity): whether a run is
 * going on over an org, and the states runs end in.
 */
public final class MergeProgressHelper {

	private MergeProgressHelper() {
	}

	/**
	 * Whether a run of the model's scenario, year and period is going on over the org: over the org
	 * itself, an org above it or an org below it (a run covers its org's subtree); the message of
	 * the first one found, none when nothing runs.
	 */
	public static ResultBox checkOnProcessing(long modelId, long orgId, long scenarioId, long yearId, long periodId) {
		ResultBox result = ResultBox.of();
		IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
		for (DynamicObject running : QueryServiceHelper.query("bcm_mergeprogressentity", "id,orgid",
				new QFBuilder("issueid", "=", modelId).add("scenarioid", "=", scenarioId).add("yearid", "=", yearId)
						.add("periodid", "=", periodId).add("fstatus", "=", ProgressStatusEnum.PROCESSING.getCode())
						.toArray())) {
			IDNumberTreeNode other = MemberReader.findEntityMemberById(modelId, running.getLong("orgid"));
			// An org missing from the model's entity tree, whether the asked one or a running one,
			// cannot be placed above or below the other, so that run does not count as
			// overlapping.
			if (other == IDNumberTreeNode.NotFoundTreeNode || org == IDNumberTreeNode.NotFoundTreeNode) {
				continue;
			}
			// The trailing "!" makes a prefix match stop at a whole member. For example, "G!A" is
			// a prefix of "G!AB", but "G!A!" is not a prefix of "G!AB!".
			String mine = org.getLongNumber() + "!";
			String theirs = other.getLongNumber() + "!";
			// If theirs is a prefix of mine, the running org is this org or one above it. If mine
			// is a prefix of theirs, the running org is below this one.
			if (mine.startsWith(theirs) || theirs.startsWith(mine)) {
				result.add(String.format(ResManager.loadKDString("组织%s正在执行合并任务，请稍后再试。", "MergeProgressHelper_0",
						"fi-bcm-business"), other.getNumber()));
				// Only the first overlapping run is reported.
				break;
			}
		}
		return result;
	}

	/** Sets the state (a ProgressStatusEnum code) of the runs; a run that ends gets its end time. */
	public static void updateStatus(String status, Collection<Long> progressIds) {
		DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_mergeprogressentity", "id,fstatus,endtime",
				new QFBuilder("id", "in", progressIds).toArray());
		for (DynamicObject row : rows) {
			row.set("fstatus", status);
			// Only the PROCESSING code leaves the end time alone; any other code counts as an end.
			if (!ProgressStatusEnum.PROCESSING.getCode().equals(status)) {
				row.set("endtime", new Date());
			}
		}
		// If no ids are given or none are found, nothing is saved.
		if (rows.length > 0) {
			SaveServiceHelper.save(rows);
		}
	}

	/** Ends the run (progress record id; 0: none) as done, unless it failed or was stopped before. */
	public static void finish(long progressId) {
		if (progressId == 0L) {
			return;
		}
		DynamicObject row = BusinessDataServiceHelper.loadSingle(progressId, "bcm_mergeprogressentity");
		// Only a running record becomes SUCCESS, so a FAIL or stop set earlier stays. A missing
		// record is skipped.
		if (row != null && ProgressStatusEnum.PROCESSING.getCode().equals(row.getString("fstatus"))) {
			row.set("fstatus", ProgressStatusEnum.SUCCESS.getCode());
			row.set("endtime", new Date());
			SaveServiceHelper.save(new DynamicObject[] { row });
		}
	}

	/** Ends the run (progress record id; 0: none) as failed, the message added to its failures. */
	public static void fail(long progressId, String message) {
		if (progressId == 0L) {
			return;
		}
		DynamicObject row = BusinessDataServiceHelper.loadSingle(progressId, "bcm_mergeprogressentity");
		if (row != null) {
			String log = row.getString("failedlog");
			// Messages build up one per line, and the state becomes FAIL whatever it was before.
			row.set("failedlog", (log == null || log.isEmpty() ? "" : log + "\n") + message);
			row.set("fstatus", ProgressStatusEnum.FAIL.getCode());
			row.set("endtime", new Date());
			SaveServiceHelper.save(new DynamicObject[] { row });
		}
	}
}
