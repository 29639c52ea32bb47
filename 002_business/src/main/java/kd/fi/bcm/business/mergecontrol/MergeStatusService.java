package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The merge-control records (bcm_mcstatus) of orgs: one per org, scenario, year, period and
 * currency; an org's own record is the one in its own currency.
 */
public class MergeStatusService {

	private static final MergeStatusService INSTANCE = new MergeStatusService();

	private static final String FIELDS = "id,model,entity,scenario,year,period,currency,flowstatus,pcflowstatus,archivestatus,versioned";

	public static MergeStatusService getInstance() {
		return INSTANCE;
	}

	private MergeStatusService() {
	}

	/**
	 * The own records of the orgs in the scenario, year and period, by org id; an org without one
	 * gets a new record (its flow not begun), saved at once.
	 */
	public Map<Long, MergeData> batchLoadMcData(long modelId, long scenarioId, long yearId, long periodId,
			List<Long> orgIds) {
		Map<Long, MergeData> result = new HashMap<>();
		if (orgIds == null || orgIds.isEmpty()) {
			return result;
		}
		Map<Long, String> currencies = new HashMap<>();
		for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id,currency.number",
				new QFBuilder("id", "in", orgIds).toArray())) {
			currencies.put(org.getLong("id"), org.getString("currency.number"));
		}
		for (DynamicObject row : BusinessDataServiceHelper.load("bcm_mcstatus", FIELDS,
				new QFBuilder("model", "=", modelId).add("scenario", "=", scenarioId).add("year", "=", yearId)
						.add("period", "=", periodId).add("entity", "in", orgIds).toArray(), "id")) {
			long orgId = row.getLong("entity_id");
			String own = currencies.get(orgId);
			DynamicObject currency = row.getDynamicObject("currency");
			if (own != null && currency != null && own.equals(currency.getString("number"))) {
				result.put(orgId, new MergeData(row));
			} else {
				result.putIfAbsent(orgId, new MergeData(row));
			}
		}
		List<DynamicObject> created = new ArrayList<>();
		for (Long orgId : orgIds) {
			if (!result.containsKey(orgId)) {
				DynamicObject row = newRecord(modelId, scenarioId, yearId, periodId, orgId,
						currencyMemberId(modelId, currencies.get(orgId)));
				created.add(row);
				result.put(orgId, new MergeData(row));
			}
		}
		if (!created.isEmpty()) {
			SaveServiceHelper.save(created.toArray(new DynamicObject[0]));
		}
		return result;
	}

	/** The own record of the org in the scenario, year and period, made when there is none. */
	public MergeData getOrInitMcData(long modelId, long scenarioId, long yearId, long periodId, long orgId) {
		List<Long> ids = new ArrayList<>(1);
		ids.add(orgId);
		return batchLoadMcData(modelId, scenarioId, yearId, periodId, ids).get(orgId);
	}

	/** The member of the model's currency dimension with the number; 0 when there is none. */
	private static long currencyMemberId(long modelId, String number) {
		if (number == null) {
			return 0L;
		}
		DynamicObject member = QueryServiceHelper.queryOne("bcm_currencymembertree", "id",
				new QFBuilder("model", "=", modelId).add("number", "=", number).toArray());
		return member == null ? 0L : member.getLong("id");
	}

	private static DynamicObject newRecord(long modelId, long scenarioId, long yearId, long periodId, long orgId,
			long currencyId) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_mcstatus");
		row.set("model_id", modelId);
		row.set("entity_id", orgId);
		row.set("scenario_id", scenarioId);
		row.set("year_id", yearId);
		row.set("period_id", periodId);
		row.set("currency_id", currencyId);
		row.set("flowstatus", "0");
		row.set("pcflowstatus", "0");
		row.set("archivestatus", "");
		row.set("versioned", false);
		return row;
	}
}
