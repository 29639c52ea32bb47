package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The merge-control records (bcm_mcstatus) of orgs: one per org, scenario, year, period and
 * currency; an org's own record is the one in its own currency.
 */
public class MergeStatusService {

	private static final MergeStatusService INSTANCE = new MergeStatusService();

	private static final String FIELDS = "id,model,entity,scenario,year,period,currency,flowstatus,pcflowstatus,archivestatus,versioned,"
			+ "calculatestatus,convertstatus,checkstatus,orgnumber,flowtask,progressid,begintime,endtime,modifier,modifytime";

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
		// containsKey keeps a duplicated id from getting two new records.
		for (Long orgId : orgIds) {
			if (!result.containsKey(orgId)) {
				DynamicObject row = newRecord(modelId, scenarioId, yearId, periodId, orgId,
						currencyMemberId(modelId, currencies.get(orgId)));
				created.add(row);
				result.put(orgId, new MergeData(row));
			}
		}
		if (!created.isEmpty()) {
			// New records are saved in one batch before returning, so a later load finds them.
			SaveServiceHelper.save(created.toArray(new DynamicObject[0]));
		}
		return result;
	}

	/** Makes the own records the orgs do not have yet in the scenario, year and period. */
	public void batchInitMcData(long modelId, long scenarioId, long yearId, long periodId, Collection<Long> orgIds) {
		// The copy lets any Collection be passed. Its records are saved as a side effect.
		batchLoadMcData(modelId, scenarioId, yearId, periodId, new ArrayList<>(orgIds));
	}

	/**
	 * The records of the orgs in the scenario, year and period, by org id (each org has one: its own
	 * record is made when missing), with the record of the org's data in its parent's currency
	 * when the parent keeps another currency and the record exists.
	 */
	public Map<Long, MergeData> batchGetMcData(long modelId, long scenarioId, long yearId, long periodId,
			Set<Long> orgIds) {
		Map<Long, MergeData> own = batchLoadMcData(modelId, scenarioId, yearId, periodId, new ArrayList<>(orgIds));
		Map<Long, MergeData> result = new HashMap<>(own.size());
		for (Map.Entry<Long, MergeData> e : own.entrySet()) {
			IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, e.getKey());
			IDNumberTreeNode parent = org.getParent();
			String pc = parent == null ? null : parent.getCurrency();
			DynamicObject pcData = null;
			DynamicObject ownCurrency = e.getValue().getEcData().getDynamicObject("currency");
			// A parent-currency record is looked up only when the parent's currency differs from
			// that of the record kept, or when the kept record has no currency.
			if (pc != null && (ownCurrency == null || !pc.equals(ownCurrency.getString("number")))) {
				DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_mcstatus", FIELDS,
						new QFBuilder("model", "=", modelId).add("scenario", "=", scenarioId).add("year", "=", yearId)
								.add("period", "=", periodId).add("entity", "=", e.getKey()).add("currency.number", "=", pc)
								.toArray());
				// Only the first matching row is used. When none exists, the org carries no
				// parent-currency data.
				pcData = rows.length == 0 ? null : rows[0];
			}
			// The EC data is the record chosen by batchLoadMcData. When the org has no
			// own-currency record, it is one in another currency.
			result.put(e.getKey(), new MergeData(e.getValue().getEcData(), pcData));
		}
		return result;
	}

	/** Sets the check-up confirmation (checkstatus) of the own records of the orgs (numbers). */
	public void updateCheckStatus(long modelId, long scenarioId, long yearId, long periodId, Set<String> orgNumbers,
			String status) {
		// Numbers not in the model are dropped without notice.
		List<Long> ids = new ArrayList<>();
		for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id",
				new QFBuilder("model", "=", modelId).add("number", "in", orgNumbers).toArray())) {
			ids.add(org.getLong("id"));
		}
		List<DynamicObject> rows = new ArrayList<>();
		// An org with no record gets one made and saved first, then saved again with the status.
		for (MergeData data : batchLoadMcData(modelId, scenarioId, yearId, periodId, ids).values()) {
			data.getEcData().set("checkstatus", status);
			data.getEcData().set("modifier_id", kd.bos.context.RequestContext.get().getCurrUserId());
			data.getEcData().set("modifytime", new java.util.Date());
			rows.add(data.getEcData());
		}
		if (!rows.isEmpty()) {
			SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
		}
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
		// A new record starts with both flows at "0" (not begun), no archive status and not
		// versioned.
		row.set("flowstatus", "0");
		row.set("pcflowstatus", "0");
		row.set("archivestatus", "");
		row.set("versioned", false);
		// The org must be readable from the member cache to give the record its number.
		IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
		row.set("orgnumber", org.getNumber());
		return row;
	}
}
