package kd.fi.bcm.business.dimension.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * The currencies of orgs: an org's own currency (EC) is the currency of its node
 * (bcm_entitymembertree.currency), or, in a period after a currency change record
 * (currencychangerds) took effect, the latest such record's; its parent currency (PC) is its parent
 * org's. A currency is given as the member of the same number of the model's Currency dimension.
 */
public class OrgCurrencyServiceHelper {

	private static final String TREE = "bcm_entitymembertree";

	private OrgCurrencyServiceHelper() {
	}

	/**
	 * The org's own currency in the year and period (a bcm_currencymembertree member), null when it
	 * has none; an org that does not exist is refused.
	 */
	public static DynamicObject getCurrencyDynByIdThrow(Long orgId, Long yearId, Long periodId) {
		DynamicObject org = org(orgId);
		return currencyMember(org, yearId, periodId);
	}

	/**
	 * The currency of the org's parent org in the year and period (a bcm_currencymembertree member),
	 * null when it has none or is a root; an org that does not exist is refused.
	 */
	public static DynamicObject getParentCurrencyDynByIdThrow(Long orgId, Long yearId, Long periodId) {
		DynamicObject org = org(orgId);
		// A parent_id of 0 marks a root org, which has no parent currency.
		long parentId = org.getLong("parent_id");
		if (parentId == 0L) {
			return null;
		}
		// The parent is loaded through org(), so a parent id pointing at a missing node throws.
		return currencyMember(org(parentId), yearId, periodId);
	}

	/**
	 * The orgs the filters give, each with its currency in the year and period: rows of "id" and
	 * "currency.number" (null when the org has none).
	 */
	public static DynamicObjectCollection getOrgsCurrency(QFilter[] filters, Long yearId, Long periodId) {
		DynamicObjectCollection rows = QueryServiceHelper.query(TREE, "id,currency.number", filters);
		for (DynamicObject row : rows) {
			// Each row costs its own load and currency query, so n orgs mean n loads.
			DynamicObject currency = getCurrencyDynById(row.getLong("id"), yearId, periodId);
			// This overwrites the node's stored currency number with the currency in effect for
			// the period.
			row.set("currency.number", currency == null ? null : currency.getString("number"));
		}
		return rows;
	}

	/** The org's own currency in the year and period (a currency member); null when it has none or the org does not exist. */
	public static DynamicObject getCurrencyDynById(Long orgId, Long yearId, Long periodId) {
		// Unlike org(), a missing org gives null here instead of throwing.
		DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, TREE);
		return org == null ? null : currencyMember(org, yearId, periodId);
	}

	private static DynamicObject org(Long orgId) {
		DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, TREE);
		if (org == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("组织%s不存在。", "OrgCurrencyServiceHelper_0",
					"fi-bcm-business"), orgId));
		}
		return org;
	}

	private static DynamicObject currencyMember(DynamicObject org, Long yearId, Long periodId) {
		// This starts from the node's own currency, which stays when the period is unknown or no
		// change record applies.
		String number = org.getDynamicObject("currency") == null ? null : org.getDynamicObject("currency").getString("number");
		// Without both a year and a period no date range is known, so change records are ignored.
		Date[] dates = yearId == null || periodId == null ? null
				: PeriodUtils.calcStartAndEndDate(org.getLong("model_id"), yearId, periodId);
		if (dates != null) {
			Date effective = null;
			for (DynamicObject change : org.getDynamicObjectCollection("currencychangerds")) {
				Date eff = change.getDate("currencyeffdate");
				DynamicObject currency = change.getDynamicObject("currencyrds");
				// A record counts only if its effective date is on or before the period's end date
				// (dates[1]). The latest such date wins. Because after() is strict, on equal dates
				// the earlier record in the collection stays. Records without a date or currency
				// are skipped.
				if (eff != null && currency != null && !eff.after(dates[1]) && (effective == null || eff.after(effective))) {
					effective = eff;
					number = currency.getString("number");
				}
			}
		}
		if (number == null || number.trim().isEmpty()) {
			return null;
		}
		// The currency member is looked up by number within the org's model.
		DynamicObject member = QueryServiceHelper.queryOne("bcm_currencymembertree", "id",
				new QFilter("model", "=", org.getLong("model_id")).and("number", "=", number).toArray());
		return member == null ? null : BusinessDataServiceHelper.loadSingle(member.getLong("id"), "bcm_currencymembertree");
	}

	/**
	 * The currency an adjustment's default-currency rows of the merge node take: its parent's
	 * currency (isPc), else its own; null when it has none.
	 */
	public static DynamicObject getAdjustCurrencyDynByDc(Long mergeId, long yearId, long periodId, boolean isPc) {
		// Only the parent branch throws for a missing merge node. The own-currency branch gives
		// null.
		return isPc ? getParentCurrencyDynByIdThrow(mergeId, yearId, periodId) : getCurrencyDynById(mergeId, yearId, periodId);
	}
}
