package kd.fi.bcm.business.adjust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * Services on adjustments (bcm_rptadjust, their entry rows bcm_rptadjustdata) that the adjustment
 * operations, their checks and the adjustment pages share: running checks on adjustments, the
 * mutex of an adjustment under operation, the adjustments of a period by org, the state of linked
 * and check-template adjustments.
 */
public final class AdjustmentServiceHelper {

	/** The prefix of the key of the mutex of an adjustment under operation. */
	private static final String MUTEX_PREFIX = "bcm_rptadjust_mutex_";
	/** The kind of link (bcm_linkadjust_mapping.biztype) of an adjustment made from a check template. */
	private static final String CHECK_RECORD_BIZTYPE = "2";

	private AdjustmentServiceHelper() {
	}

	/**
	 * The id of the dimension member a field of an adjustment or entry row holds (a path through
	 * references, "adjust.entity", too); 0 when empty.
	 */
	public static Long transformDimid(DynamicObject dy, String field) {
		return DynUtils.getBaseId(dy, field);
	}

	/** The message of a failure as shown to the user: a business error's own text, else the error with its cause. */
	public static String toString_Adj(Throwable t) {
		// A business error with no message of its own falls through to the full text of the error
		// and its cause, so the user never sees an empty message.
		if (t instanceof KDBizException && t.getMessage() != null) {
			return t.getMessage();
		}
		return ThrowableHelper.toString(t);
	}

	/**
	 * Runs checks on the adjustments with the ids, as an operation of the model runs them: config
	 * adds the checks (and may set the result they report into); the adjustments are read with their
	 * entry rows in groups. The result holds the ids that passed every check and the failures.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static OperationResult checkAdjustByValidator(Long modelId, List<Long> ids, Consumer<AdjustValidatorExecute> config) {
		AdjustOperationContext ctx = new AdjustOperationContext(modelId);
		AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> execute = new AdjustValidatorExecute<>(ctx);
		// Config runs before the result is taken, because config may set the result the checks
		// report into.
		config.accept(execute);
		OperationResult result = execute.getValidateResult();
		// The count is of the ids asked for, including any that are no longer found.
		result.setBillCount(ids.size());
		// Adjustments are read with their entry rows in groups, and every group goes through the
		// same execute, so failures of all groups gather in one result.
		AdjustOperationThreadHelper.groupAdjustList(ids, new AdjustOperQueryParam(true, 0),
				(adjusts, entries) -> execute.excute(Pair.onePair(adjusts, entries)));
		return result;
	}

	/**
	 * Takes the mutex of the adjustment for the current operation: the key taken (what
	 * {@link #batchRelease} gets back) and, when another operation holds it, the message saying so
	 * (null when it was taken).
	 */
	public static Pair<String, String> requestMutex(long adjustId) {
		String key = getMutexKey(adjustId);
		// tryLock does not wait. A held mutex is reported as a message, and the key is returned
		// either way, so the caller can collect keys for batchRelease.
		return Pair.onePair(key, DLock.create(key).tryLock() ? null
				: ResManager.loadKDString("分录正在被其他用户操作，请稍后再试。", "AdjustMutexLockedCheckValidator_0", "fi-bcm-business"));
	}

	/** The key of the mutex of the adjustment. */
	public static String getMutexKey(long adjustId) {
		return MUTEX_PREFIX + adjustId;
	}

	/** Releases the mutexes of the keys. */
	public static void batchRelease(List<String> mutexKeys) {
		if (mutexKeys != null && !mutexKeys.isEmpty()) {
			// forceUnlock frees the keys whoever holds them, so pass only keys this operation
			// took.
			DLock.forceUnlock(mutexKeys.toArray(new String[0]));
		}
	}

	/**
	 * The adjustments of the scenario, year and period whose default-currency entry rows belong to
	 * the orgs (the adjustment's org for the processes kept on the parent relation, else the row's),
	 * meeting the filter (on the rows, "adjust.x" for the header): org id to adjustment ids.
	 */
	public static Map<Long, Set<Object>> collectAdjust(long modelId, long sceneId, long yearId, long periodId,
			Set<Long> orgIds, QFilter filter) {
		// With no orgs there is nothing to query, so an empty map is returned rather than an
		// unfiltered result.
		if (orgIds == null || orgIds.isEmpty()) {
			return new HashMap<>();
		}
		List<QFilter> others = new ArrayList<>(2);
		// The query runs on entry rows, so the model is filtered through the header path
		// "adjust.model".
		others.add(new QFilter("adjust.model", "=", modelId));
		if (filter != null) {
			others.add(filter);
		}
		return AdjustQueryServiceHelper.queryAdjustIdsGroupByBelongOrg(modelId, sceneId, yearId, periodId, orgIds, others);
	}

	/**
	 * The numbers of the orgs (rows with "id") that have adjustments of the scenario, year and
	 * period not audited yet (the org an adjustment is kept on).
	 */
	public static Set<String> collectUnAuditAdjust(long modelId, long sceneId, long yearId, long periodId,
			kd.bos.dataentity.entity.DynamicObjectCollection orgs) {
		Set<Long> orgIds = new java.util.HashSet<>();
		for (DynamicObject org : orgs) {
			orgIds.add(org.getLong("id"));
		}
		// A set, so an org with several unaudited adjustments is named once.
		Set<String> numbers = new java.util.HashSet<>();
		if (orgIds.isEmpty()) {
			return numbers;
		}
		for (DynamicObject row : QueryServiceHelper.query("bcm_rptadjust", "entity.number",
				new QFilter[] { new QFilter("model", "=", modelId), new QFilter("scenario", "=", sceneId),
						new QFilter("year", "=", yearId), new QFilter("period", "=", periodId),
						new QFilter("entity", "in", orgIds), new QFilter("status", "!=", RptAdjustStatusEnum.AUDIT.status()) })) {
			numbers.add(row.getString("entity.number"));
		}
		return numbers;
	}

	/**
	 * Whether the source adjustment of each linked adjustment (its "srcadjust") is in the state:
	 * linked adjustment id to the answer. A linked adjustment whose source no longer exists fails;
	 * one that names no source is not answered. Each failure is reported into the result.
	 */
	public static Map<Long, Boolean> batchCheckSourceAdjust(List<DynamicObject> linkAdjusts, RptAdjustStatusEnum status,
			OperationResult result) {
		Map<Long, Long> link2Src = new HashMap<>();
		for (DynamicObject adjust : linkAdjusts) {
			// An adjustment with no source (id 0) is left out of the map, and so it gets no answer
			// below.
			long src = DynUtils.getBaseId(adjust, "srcadjust");
			if (src != 0L) {
				link2Src.put(adjust.getLong("id"), src);
			}
		}
		Map<Long, Boolean> answers = new HashMap<>();
		if (link2Src.isEmpty()) {
			return answers;
		}
		Map<Long, String> srcStatus = new HashMap<>();
		// One query for all the sources. A source that no longer exists leaves no status, so the
		// comparison below is false and the adjustment fails.
		for (DynamicObject src : QueryServiceHelper.query("bcm_rptadjust", "id,status",
				new QFilter("id", "in", link2Src.values()).toArray())) {
			srcStatus.put(src.getLong("id"), src.getString("status"));
		}
		for (DynamicObject adjust : linkAdjusts) {
			Long src = link2Src.get(adjust.getLong("id"));
			if (src == null) {
				continue;
			}
			boolean ok = status.status().equals(srcStatus.get(src));
			answers.put(adjust.getLong("id"), ok);
			if (!ok) {
				OperateErrorInfo info = new OperateErrorInfo();
				info.setPkValue(adjust.getLong("id"));
				info.setErrorLevel(ErrorLevel.Error.name());
				info.setMessage(String.format(ResManager.loadKDString("%1$s的源分录不是%2$s状态。",
						"AdjustmentServiceHelper_0", "fi-bcm-business"), adjust.getString("number"), status.text()));
				result.addErrorInfo(info);
			}
		}
		return answers;
	}

	/**
	 * Marks the links of the adjustments made from check templates (bcm_linkadjust_mapping of the
	 * check kind) as audited or not, so the check records see whether their adjustment took effect.
	 */
	public static void updateCheckTmplState(Long modelId, Collection<Long> adjustIds, boolean isAudit) {
		if (adjustIds == null || adjustIds.isEmpty()) {
			return;
		}
		// Links are matched on "elim" holding the adjustment id.
		DynamicObject[] links = BusinessDataServiceHelper.load("bcm_linkadjust_mapping", "id,auditstatus",
				new QFilter("model", "=", modelId).and("biztype", "=", CHECK_RECORD_BIZTYPE)
						.and("elim", "in", LongUtil.toLongList(adjustIds)).toArray());
		// Saving is skipped when no adjustment came from a check template.
		if (links.length == 0) {
			return;
		}
		for (DynamicObject link : links) {
			link.set("auditstatus", isAudit);
		}
		SaveServiceHelper.update(links);
	}

	/** The model's group loss carry schemes (bcm_losscarryscheme), in their order; a list the caller may change. */
	public static List<LossCarryScheme> getLossCarrySchemes(SchemeContext sctx) {
		List<LossCarryScheme> schemes = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("bcm_losscarryscheme", "id,isopen",
				new QFilter("model", "=", sctx.getModel()).toArray(), "number")) {
			schemes.add(new LossCarryScheme(row));
		}
		return schemes;
	}

	/** The most integer digits of an amount. */
	private static final int MAX_INTEGER_DIGITS = 15;
	/** The most decimal places of an amount. */
	private static final int MAX_DECIMAL_PLACES = 20;

	/** Whether the amount fits: at most 15 integer digits and 20 decimal places. */
	public static boolean checkAmountOutOfRange(java.math.BigDecimal amount) {
		if (amount == null) {
			// No amount counts as fitting.
			return true;
		}
		// A negative scale (for example 1E+3) counts as no decimal places.
		int scale = Math.max(amount.scale(), 0);
		// Worked example: 1234.5 has precision 5 and scale 1, so 4 integer digits. 1E+3 has
		// precision 1 and scale -3, so 4 integer digits.
		int integerDigits = amount.precision() - amount.scale();
		return integerDigits <= MAX_INTEGER_DIGITS && scale <= MAX_DECIMAL_PLACES;
	}

	/**
	 * Keeps the history of the continued adjustments among the saved ones (journal type other than
	 * normal): one row per adjustment in bcm_adjustcontinuehistory with its scope, journal type and
	 * number, replaced on each save.
	 */
	public static void saveContinueHistory(java.util.List<DynamicObject> adjusts) {
		java.util.List<DynamicObject> rows = new java.util.ArrayList<>();
		java.util.List<Long> ids = new java.util.ArrayList<>();
		for (DynamicObject adjust : adjusts) {
			String journalType = adjust.getString("journaltype");
			// A journal type that is empty or "1" is skipped, and such an adjustment's earlier
			// history row is not touched.
			if (journalType == null || journalType.trim().isEmpty() || "1".equals(journalType.trim())) {
				continue;
			}
			DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_adjustcontinuehistory");
			row.set("adjust", adjust.getLong("id"));
			row.set("model", adjust.get("model"));
			row.set("scenario", adjust.get("scenario"));
			row.set("year", adjust.get("year"));
			row.set("period", adjust.get("period"));
			row.set("journaltype", journalType);
			row.set("number", adjust.getString("number"));
			row.set("modifytime", new java.util.Date());
			rows.add(row);
			ids.add(adjust.getLong("id"));
		}
		if (rows.isEmpty()) {
			return;
		}
		// Rows of these adjustments are deleted before the new ones are saved, so each adjustment
		// keeps one history row.
		kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_adjustcontinuehistory", new QFilter("adjust", "in", ids).toArray());
		SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
	}

	/** Marks the check records as settled by an adjustment or not (adjuststate). */
	public static void updateCheckEntryState(java.util.List<Long> checkRecordIds, boolean settled) {
		if (checkRecordIds == null || checkRecordIds.isEmpty()) {
			return;
		}
		DynamicObject[] records = BusinessDataServiceHelper.load("bcm_checkrecord", "id,adjuststate",
				new QFilter("id", "in", checkRecordIds).toArray());
		for (DynamicObject record : records) {
			record.set("adjuststate", settled);
		}
		SaveServiceHelper.update(records);
	}

	/** The column keys of an adjustment sheet that hold amounts (debit, credit, their values before conversion). */
	private static final java.util.Set<String> AMOUNT_COLUMNS = new java.util.HashSet<>(java.util.Arrays.asList(
			"debit", "credit", "cvtbeforedebit", "cvtbeforecredit", "summoney", "cvtbeforesummoney"));

	/** Whether the column of an adjustment sheet (by its key) holds amounts. */
	public static boolean isBigicmalCol(String columnKey) {
		// A null key is no amount column.
		return columnKey != null && AMOUNT_COLUMNS.contains(columnKey);
	}

	/**
	 * The current user's permission (PermEnum's value: 1 read-write, 2 read-only, 3 none) on a
	 * member of the model's dimension (by number); a member the user's permissions do not restrict is
	 * read-write, so is no member (id 0).
	 */
	public static int getDimensionNoPermAndRead(Long modelId, Long memberId, String dimNumber) {
		// No member (null or 0) counts as read-write without asking the permissions.
		if (memberId == null || memberId == 0L) {
			return kd.fi.bcm.common.enums.PermEnum.READWRITE.getValue();
		}
		String entity = kd.fi.bcm.business.dimension.helper.DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber);
		long dimensionId = kd.fi.bcm.common.cache.MemberReader.getDimensionIdByNum(modelId, dimNumber);
		kd.fi.bcm.common.enums.PermEnum perm = kd.fi.bcm.business.serviceHelper.MemberPermHelper.getPermByMemberId(entity,
				modelId, memberId, dimensionId);
		// No permission found means the member is not restricted, so it is read-write.
		return (perm == null ? kd.fi.bcm.common.enums.PermEnum.READWRITE : perm).getValue();
	}

	/**
	 * How the model's adjustment pages lay out a dimension (bcm_adjustdimsetting; the setting of the
	 * permission class, {"id": ...}, over the model's general one): p1 whether its field is hidden,
	 * p2 "0" when it is a column of the sheet, else the id of the member it defaults to. A dimension
	 * without a setting is a visible column.
	 */
	public static Pair<Boolean, String> getUserDefineDimSet(long modelId, String dimNumber, Object permClass) {
		long classId = 0L;
		// The permission class comes either as a map with "id" or as the id itself. With none,
		// only the general setting (0) is read.
		if (permClass instanceof java.util.Map) {
			classId = LongUtil.toLong(((java.util.Map<?, ?>) permClass).get("id"));
		} else if (permClass != null) {
			classId = LongUtil.toLong(permClass);
		}
		DynamicObject setting = null;
		// Rows are ordered by permclass and the last row wins. So when the class id is above 0,
		// its own setting overrides the general one (0).
		for (DynamicObject row : QueryServiceHelper.query("bcm_adjustdimsetting", "permclass,isspread,defaultmember,ishide",
				new QFilter("model", "=", modelId).and("dimension.number", "=", dimNumber)
						.and("permclass", "in", new Long[] { 0L, classId }).toArray(), "permclass")) {
			setting = row;
		}
		if (setting == null) {
			return Pair.onePair(Boolean.FALSE, "0");
		}
		return Pair.onePair(setting.getBoolean("ishide"),
				setting.getBoolean("isspread") ? "0" : String.valueOf(setting.getLong("defaultmember")));
	}
}
