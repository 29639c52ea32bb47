package kd.fi.bcm.business.allinone.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The merge status of an org's data in a scenario, year and period, as the merge control keeps it
 * (bcm_mcstatus): per conversion currency, the state of the flow of the org's data converted into
 * it (pcflowstatus).
 */
public class McStatus {

	/**
	 * The state of a flow: its code; "C" once the data is submitted (as the merge control reads it), "B" while it is in the flow
	 * (started, or sent back: it has to be submitted), none ("0", or not begun) before.
	 */
	public static class Flow {

		/** The code of a submitted flow. */
		public static final String SUBMIT = "C";

		/** The code of a flow under way (started or sent back). */
		public static final String NEEDED = "B";

		private final String status;

		Flow(String status) {
			// Trimmed and null-safe, so " C " is submitted and null counts as none.
			this.status = status == null ? "" : status.trim();
		}

		public String getStatus() {
			return status;
		}

		public boolean isSubmit() {
			return SUBMIT.equals(status);
		}

		/** Whether no flow has begun for the data. */
		public boolean isNone() {
			// Both "" and "0" mean that no flow has begun.
			return status.isEmpty() || "0".equals(status);
		}

		/** Whether the flow is under way and the data still has to be submitted. */
		public boolean isNeeded() {
			return NEEDED.equals(status);
		}
	}

	/**
	 * The state of a calculation (of the org's own data) or of a conversion: "C" when its last run
	 * succeeded, "B" when its data changed since (to run again), "E" when the last run failed, none
	 * ("A") before a first run.
	 */
	public static class Calculate {

		/** The code of a run that succeeded. */
		public static final String SUCCESS = "C";
		/** The code of data changed since the last run. */
		public static final String NEEDED = "B";
		/** The code of a run that failed. */
		public static final String FAIL = "E";

		private final String status;

		Calculate(String status) {
			// Null or blank becomes "A" (no run yet), so getStatus is never empty.
			this.status = status == null || status.trim().isEmpty() ? "A" : status.trim();
		}

		public String getStatus() {
			return status;
		}

		public boolean isSuccess() {
			return SUCCESS.equals(status);
		}
	}

	/**
	 * A status made by getMcStatusByCurrencyNumber reads only pcflowstatus. Its calculation,
	 * conversion, flow and archive states keep these defaults (no run, no flow).
	 */
	private Calculate calculate = new Calculate("");
	private Calculate convert = new Calculate("");

	/** The state of the calculation of the org's data. */
	public Calculate getCalculate() {
		return calculate;
	}

	/** The state of the conversion of the org's data into its parent's currency. */
	public Calculate getConvert() {
		return convert;
	}

	private final Flow pcFlow;

	private McStatus(DynamicObject row) {
		// pcflowstatus is the only column the constructor reads. of reads the others, so its row
		// must carry all of them.
		this.pcFlow = new Flow(row.getString("pcflowstatus"));
	}

	/** The archive state of the org's data: "D" once archived (as the archive job writes it). */
	public static class Archive {

		/** The code of archived data. */
		public static final String ARCHIVED = "D";

		private final String status;

		Archive(String status) {
			this.status = status == null ? "" : status.trim();
		}

		public boolean isArchive() {
			return ARCHIVED.equals(status);
		}

		public String getStatus() {
			return status;
		}
	}

	/** The status held in a merge-control record (bcm_mcstatus). */
	public static McStatus of(DynamicObject row) {
		McStatus status = new McStatus(row);
		status.flow = new Flow(row.getString("flowstatus"));
		status.archive = new Archive(row.getString("archivestatus"));
		// Derived once from the archive code: true only for "D".
		status.archived = status.archive.isArchive();
		status.versioned = row.getBoolean("versioned");
		status.calculate = new Calculate(row.getString("calculatestatus"));
		status.convert = new Calculate(row.getString("convertstatus"));
		return status;
	}

	private Archive archive = new Archive("");

	/** The archive state of the org's data. */
	public Archive getArchive() {
		return archive;
	}

	private Flow flow = new Flow("");
	private boolean archived;
	private boolean versioned;

	/** The flow of the org's data in its own currency. */
	public Flow getFlow() {
		return flow;
	}

	/** Whether the org's data of the period is archived (closed to changes). */
	public boolean isArchived() {
		return archived;
	}

	/** Whether a version of the org's data was taken in the (version) scenario. */
	public boolean isVersioned() {
		return versioned;
	}

	/**
	 * The statuses of the orgs (ids) in the scenario, year and period: org id to its status (of its
	 * own currency when the org has rows of several); an org the merge control has none of is left
	 * out.
	 */
	public static java.util.Map<Long, McStatus> batchGetMcStatus(long modelId, java.util.Collection<Long> orgIds, Long sceneId,
			Long yearId, Long periodId) {
		java.util.Map<Long, McStatus> statuses = new java.util.HashMap<>();
		// No orgs means no query and an empty map.
		if (orgIds == null || orgIds.isEmpty()) {
			return statuses;
		}
		// Rows come in id order. Per org, the row of the org's own currency wins. Otherwise the
		// first row (the lowest id) is kept. For example, rows 5 (USD) and 9 (CNY, own) give row
		// 9.
		for (DynamicObject row : QueryServiceHelper.query("bcm_mcstatus",
				"entity,entity.currency.number,currency.number,flowstatus,pcflowstatus,archivestatus,versioned,calculatestatus,convertstatus",
				new QFBuilder("model", "=", modelId).add("entity", "in", orgIds).add("scenario", "=", sceneId)
						.add("year", "=", yearId).add("period", "=", periodId).toArray(), "id")) {
			McStatus status = of(row);
			String own = row.getString("entity.currency.number");
			if (own != null && own.equals(row.getString("currency.number"))) {
				statuses.put(row.getLong("entity"), status);
			} else {
				statuses.putIfAbsent(row.getLong("entity"), status);
			}
		}
		return statuses;
	}

	/** The flow of the org's data converted into the currency of the status. */
	public Flow getPcFlow() {
		return pcFlow;
	}

	/**
	 * The status of the org's data converted into the currency (by number) in the scenario, year
	 * and period; null when the merge control has none (no flow has begun).
	 */
	public static McStatus getMcStatusByCurrencyNumber(long modelId, long orgId, long sceneId, long yearId,
			long periodId, String currencyNumber) {
		DynamicObject row = QueryServiceHelper.queryOne("bcm_mcstatus", "pcflowstatus",
				new QFBuilder("model", "=", modelId).add("entity", "=", orgId).add("scenario", "=", sceneId)
						.add("year", "=", yearId).add("period", "=", periodId)
						.add(new QFilter("currency.number", "=", currencyNumber)).toArray());
		// Null when the org has no row for that currency.
		return row == null ? null : new McStatus(row);
	}
}
