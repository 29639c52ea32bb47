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

	/** The state of a flow: its code; "1" once the data is submitted. */
	public static class Flow {

		/** The code of a submitted flow. */
		public static final String SUBMIT = "1";

		private final String status;

		Flow(String status) {
			this.status = status == null ? "" : status.trim();
		}

		public String getStatus() {
			return status;
		}

		public boolean isSubmit() {
			return SUBMIT.equals(status);
		}
	}

	private final Flow pcFlow;

	private McStatus(DynamicObject row) {
		this.pcFlow = new Flow(row.getString("pcflowstatus"));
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
		return row == null ? null : new McStatus(row);
	}
}
