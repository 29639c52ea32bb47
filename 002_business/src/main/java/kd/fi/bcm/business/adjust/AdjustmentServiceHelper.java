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
		config.accept(execute);
		OperationResult result = execute.getValidateResult();
		result.setBillCount(ids.size());
		AdjustOperationThreadHelper.groupAdjustList(ids, new AdjustOperQueryParam(true, 0),
				(adjusts, entries) -> execute.excute(Pair.onePair(adjusts, entries)));
		return result;
	}

	/**
	 * Takes the mutex of the adjustment for the current operation; false when another operation
	 * holds it. The key taken is what {@link #batchRelease} gets back.
	 */
	public static boolean requestMutex(long adjustId) {
		return DLock.create(getMutexKey(adjustId)).tryLock();
	}

	/** The key of the mutex of the adjustment. */
	public static String getMutexKey(long adjustId) {
		return MUTEX_PREFIX + adjustId;
	}

	/** Releases the mutexes of the keys. */
	public static void batchRelease(List<String> mutexKeys) {
		if (mutexKeys != null && !mutexKeys.isEmpty()) {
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
		if (orgIds == null || orgIds.isEmpty()) {
			return new HashMap<>();
		}
		List<QFilter> others = new ArrayList<>(2);
		others.add(new QFilter("adjust.model", "=", modelId));
		if (filter != null) {
			others.add(filter);
		}
		return AdjustQueryServiceHelper.queryAdjustIdsGroupByBelongOrg(modelId, sceneId, yearId, periodId, orgIds, others);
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
		DynamicObject[] links = BusinessDataServiceHelper.load("bcm_linkadjust_mapping", "id,auditstatus",
				new QFilter("model", "=", modelId).and("biztype", "=", CHECK_RECORD_BIZTYPE)
						.and("elim", "in", LongUtil.toLongList(adjustIds)).toArray());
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
}
