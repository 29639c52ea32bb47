package kd.fi.bcm.business.dimension.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The versions of orgs in time. An org's business change records ("bizchangerds": change type,
 * effective and expiry date) say when it is part of the group's merge structure, its name change
 * records when which name holds. The dates of a model's year and period (the model, year, period
 * look-ups and the first or last day of a period) are those of the rule engine's
 * {@link kd.fi.bcm.computing.util.EntityVersioningUtil}, which this class extends.
 */
public class EntityVersioningUtil extends kd.fi.bcm.computing.util.EntityVersioningUtil {

	private static final String MODULE = "fi-bcm-business";
	/**
	 * FY and four digits in any case: "fy2020" matches, "FY20" does not.
	 */
	private static final Pattern FY_NUMBER = Pattern.compile("^FY(\\d{4})$", Pattern.CASE_INSENSITIVE);

	/**
	 * The first day of the model: the first day of the first period of its earliest fiscal year
	 * (FYyyyy); null when the model has no such year or no period with dates.
	 */
	public static Date getModelBeginDate(long modelId) {
		int firstYear = Integer.MAX_VALUE;
		for (DynamicObject fy : QueryServiceHelper.query("bcm_fymembertree", "number,storagetype",
				new QFBuilder("model", "=", modelId).toArray())) {
			// A missing number is matched as empty text and so fails the pattern.
			Matcher m = FY_NUMBER.matcher(fy.getString("number") == null ? "" : fy.getString("number"));
			// Only stored years count. A shared node is a copy of a stored one.
			if (m.matches() && !StorageTypeEnum.isShare(fy.getString("storagetype"))) {
				firstYear = Math.min(firstYear, Integer.parseInt(m.group(1)));
			}
		}
		if (firstYear == Integer.MAX_VALUE) {
			return null;
		}
		DynamicObject firstPeriod = null;
		for (DynamicObject period : QueryServiceHelper.query("bcm_periodmembertree", "id,effmonth,storagetype",
				new QFBuilder("model", "=", modelId).add("isleaf", "=", "1").toArray(), "dseq")) {
			if (period.getInt("effmonth") > 0 && !StorageTypeEnum.isShare(period.getString("storagetype"))) {
				firstPeriod = period;
				break;
			}
		}
		if (firstPeriod == null) {
			return null;
		}
		return getFilterDay(true, getModelFilter(modelId), "FY" + firstYear, getPeriodFilter(firstPeriod.getLong("id")));
	}

	/**
	 * The message when the first record's effective date cannot be taken: it is missing, or it lies
	 * before the first day of the model; empty when it is fine.
	 */
	public static String checkModelDate(String modelId, Date date) {
		if (date == null) {
			return ResManager.loadKDString("请填写第 1 条记录的生效日期。", "EntityVersioningUtil_0", MODULE);
		}
		Date begin = getModelBeginDate(LongUtil.toLong(modelId));
		// Without a model begin date every date passes.
		if (begin != null && date.before(begin)) {
			return String.format(ResManager.loadKDString("第 1 条记录的生效日期不能早于体系的开始日期 %s。", "EntityVersioningUtil_1",
					MODULE), new SimpleDateFormat("yyyy-MM-dd").format(begin));
		}
		return "";
	}

	/**
	 * The message when the change types of an org's business change records do not fit together,
	 * empty when they do: every record has a known type, only the first record may be an initial
	 * addition, the first record is no disposal, and two records in a row have different types.
	 * The records of a shared node are copies of its stored org's and are not checked.
	 */
	public static String checkChangetype(DynamicObjectCollection records, Object orgId) {
		if (records == null || records.isEmpty()) {
			return "";
		}
		long id = LongUtil.toLong(orgId);
		// An id of 0 skips the shared-node look-up, and the records are checked.
		if (id != 0L) {
			DynamicObject stored = QueryServiceHelper.queryOne("bcm_entitymembertree", "storagetype",
					new QFilter("id", "=", id).toArray());
			if (stored != null && StorageTypeEnum.isShare(stored.getString("storagetype"))) {
				return "";
			}
		}
		String before = null;
		for (int i = 0; i < records.size(); i++) {
			String code = records.get(i).getString("changetype");
			OrgBizChangeTypeEnum type = OrgBizChangeTypeEnum.getEnumByValue(code);
			if (type == null) {
				return String.format(ResManager.loadKDString("业务变更记录第 %s 条记录的变更类型无效。", "EntityVersioningUtil_2",
						MODULE), i + 1);
			}
			if (type == OrgBizChangeTypeEnum.initNewlyAdded && i > 0) {
				return String.format(ResManager.loadKDString("业务变更记录第 %1$s 条记录：“%2$s”只能是第一条记录。",
						"EntityVersioningUtil_3", MODULE), i + 1, type.getName());
			}
			if (type == OrgBizChangeTypeEnum.disposed && i == 0) {
				return String.format(ResManager.loadKDString("业务变更记录第 1 条记录不能是“%s”。", "EntityVersioningUtil_4",
						MODULE), type.getName());
			}
			// Raw codes are compared, and the first record meets null. For types A, B, B, record 3
			// fails.
			if (code.equals(before)) {
				return String.format(ResManager.loadKDString("业务变更记录第 %1$s 条记录与上一条记录的变更类型相同。",
						"EntityVersioningUtil_5", MODULE), i + 1);
			}
			before = code;
		}
		return "";
	}

	/**
	 * Takes out of the list the orgs (rows with an "id" of the entity member tree) that are not in
	 * the merge structure in the period of the year: an org is in it when its business change
	 * record valid on the period's last day exists and is no disposal made before the period
	 * began. An org without business change records is not versioned and stays; nothing is taken
	 * out when the period has no dates.
	 */
	public static void filterOrgsByMergeStruct(FilterOrgStructParam param, List<DynamicObject> orgs) {
		if (orgs == null || orgs.isEmpty()) {
			return;
		}
		DynamicObject periodDo = getPeriodFilter(param.getPeriodId());
		DynamicObject modelDo = getModelFilter(param.getModelId());
		if (periodDo == null || modelDo == null) {
			return;
		}
		Date first = getFilterDay(true, modelDo, param.getYearNum(), periodDo);
		Date last = getFilterDay(false, modelDo, param.getYearNum(), periodDo);
		if (first == null || last == null) {
			return;
		}
		Set<Object> ids = new HashSet<>();
		for (DynamicObject org : orgs) {
			ids.add(org.getLong("id"));
		}
		Map<Long, List<DynamicObject>> records = new HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree",
				"id,bizchangerds.changetype,bizchangerds.bizeffdate,bizchangerds.bizexpdate",
				new QFilter("id", "in", ids).toArray())) {
			// The list is made before the date test, so an org whose records all lack an effective
			// date gets an empty list and, by the test below, stays.
			List<DynamicObject> list = records.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>());
			if (row.getDate("bizchangerds.bizeffdate") != null) {
				list.add(row);
			}
		}
		Set<Long> out = new HashSet<>();
		for (Map.Entry<Long, List<DynamicObject>> e : records.entrySet()) {
			// An org with no dated records is not versioned and stays.
			if (!e.getValue().isEmpty() && !inMergeStruct(e.getValue(), first, last)) {
				out.add(e.getKey());
			}
		}
		if (!out.isEmpty()) {
			orgs.removeIf(org -> out.contains(org.getLong("id")));
		}
	}

	/**
	 * Takes out of the list the orgs that are not in the merge structure in the period (by id) of
	 * the year (by id) of the model's scenario (see {@link #filterOrgsByMergeStruct}); nothing when
	 * the year does not exist.
	 */
	public static void filterVersionOrgTree(List<DynamicObject> orgs, long modelId, long yearId, long periodId, long scenarioId) {
		DynamicObject year = getYearFilter(yearId);
		if (year != null) {
			filterOrgsByMergeStruct(new FilterOrgStructParam(modelId, scenarioId, year.getString("number"), periodId), orgs);
		}
	}

	/**
	 * The first record, in the order the query returns, whose span covers the period's last day
	 * decides, and later records are not looked at. Both ends of a span count and a missing expiry
	 * is open. For a period of 1 to 31 March, a disposal effective on 15 March still leaves the
	 * org in for March; one effective on 20 February takes it out.
	 */
	private static boolean inMergeStruct(List<DynamicObject> records, Date first, Date last) {
		for (DynamicObject r : records) {
			Date eff = r.getDate("bizchangerds.bizeffdate");
			Date exp = r.getDate("bizchangerds.bizexpdate");
			if (eff.compareTo(last) <= 0 && (exp == null || exp.compareTo(last) >= 0)) {
				boolean disposedBefore = OrgBizChangeTypeEnum.disposed.getValue()
						.equals(r.getString("bizchangerds.changetype")) && eff.before(first);
				return !disposedBefore;
			}
		}
		return false;
	}

	/**
	 * The orgs (ids) that are in the merge structure in the period of the year (see
	 * {@link #filterOrgsByMergeStruct}), each with its name as valid on the period's last day (its
	 * name change record then, else its name); orgs not in the structure are left out.
	 */
	public static Map<Long, String> filterEffectiveOrgByMergeStruct(FilterOrgStructParam param, java.util.Collection<Long> orgIds) {
		Map<Long, String> names = new HashMap<>();
		if (orgIds == null || orgIds.isEmpty()) {
			return names;
		}
		// The list is a copy of the query result because filterOrgsByMergeStruct removes orgs from
		// it.
		List<DynamicObject> orgs = new ArrayList<>(QueryServiceHelper.query("bcm_entitymembertree", "id,name",
				new QFilter("id", "in", orgIds).toArray()));
		filterOrgsByMergeStruct(param, orgs);
		DynamicObject periodDo = getPeriodFilter(param.getPeriodId());
		DynamicObject modelDo = getModelFilter(param.getModelId());
		Date last = periodDo == null || modelDo == null ? null : getFilterDay(false, modelDo, param.getYearNum(), periodDo);
		Set<Long> kept = new HashSet<>();
		for (DynamicObject org : orgs) {
			names.put(org.getLong("id"), org.getString("name"));
			kept.add(org.getLong("id"));
		}
		if (last != null && !kept.isEmpty()) {
			for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree",
					"id,namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
					new QFilter("id", "in", kept).toArray(), "namechangerds.seq")) {
				Date eff = row.getDate("namechangerds.nameeffdate");
				Date exp = row.getDate("namechangerds.nameexpdate");
				String name = row.getString("namechangerds.namerds");
				// A name record without a date or with a blank name is skipped, and the org's own
				// name stays.
				if (eff != null && name != null && !name.isEmpty() && eff.compareTo(last) <= 0
						&& (exp == null || exp.compareTo(last) >= 0)) {
					names.put(row.getLong("id"), name);
				}
			}
		}
		return names;
	}
}
