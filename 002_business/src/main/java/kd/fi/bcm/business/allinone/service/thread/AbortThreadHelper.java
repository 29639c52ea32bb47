package kd.fi.bcm.business.allinone.service.thread;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Stopping runs of the merge control: a run asked to stop (by a new run of the same scope) is
 * flagged here, and its threads ask before each org whether to stop. A run whose progress record
 * is being stopped (TERMING) counts as flagged too, so a flag set by another process is seen.
 */
public final class AbortThreadHelper {

	private static final Set<Long> ABORTED = ConcurrentHashMap.newKeySet();

	private AbortThreadHelper() {
	}

	/** Flags the runs (progress record ids) to stop. */
	public static void setMergerProcessAbortFlag(Collection<Long> progressIds) {
		// Flags live only in this process's memory. Other processes see a stop only through the
		// TERMING state.
		ABORTED.addAll(progressIds);
	}

	/** Whether the run (progress record id) is asked to stop. */
	public static boolean isAbortMergerProcess(long progressId) {
		// The in-memory flag is checked first; the database is queried only for runs not flagged
		// here.
		return ABORTED.contains(progressId) || QueryServiceHelper.exists("bcm_mergeprogressentity",
				new QFBuilder("id", "=", progressId).add("fstatus", "=", ProgressStatusEnum.TERMING.getCode()).toArray());
	}
}
