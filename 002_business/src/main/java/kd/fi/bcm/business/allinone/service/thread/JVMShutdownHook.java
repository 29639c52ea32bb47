package kd.fi.bcm.business.allinone.service.thread;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Keeps the runs of the merge control going on in this process: when the process shuts down, each
 * run whose progress record is still running is marked failed with the reason, so that no record
 * stays running for ever.
 */
public final class JVMShutdownHook {

	private static final Set<Long> MONITORED = ConcurrentHashMap.newKeySet();

	static {
		// The hook is registered once, when the class is first used.
		Runtime.getRuntime().addShutdownHook(new Thread(JVMShutdownHook::failRunning, "bcm-merge-shutdown"));
	}

	private JVMShutdownHook() {
	}

	/** Watches the run (progress record id) until the process ends. */
	public static void monitorProgress(long progressId) {
		// 0 means no run, so it is not watched.
		if (progressId != 0L) {
			MONITORED.add(progressId);
		}
	}

	/** Marks the watched runs that are still running as failed (the process is going down). */
	static void failRunning() {
		// With nothing watched, shutdown makes no database call.
		if (MONITORED.isEmpty()) {
			return;
		}
		try {
			DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_mergeprogressentity", "id,fstatus,failedlog,endtime",
					new QFBuilder("id", "in", new ArrayList<>(MONITORED))
							.add("fstatus", "=", ProgressStatusEnum.PROCESSING.getCode()).toArray());
			List<DynamicObject> failed = new ArrayList<>();
			for (DynamicObject row : rows) {
				row.set("fstatus", ProgressStatusEnum.FAIL.getCode());
				// The reason is added on a line of its own after the earlier failures.
				row.set("failedlog", row.getString("failedlog") + "\n the process was shut down");
				row.set("endtime", new Date());
				failed.add(row);
			}
			if (!failed.isEmpty()) {
				SaveServiceHelper.save(failed.toArray(new DynamicObject[0]));
			}
		} catch (RuntimeException e) {
			// the database may already be gone at shutdown: nothing left to mark
		}
	}
}
