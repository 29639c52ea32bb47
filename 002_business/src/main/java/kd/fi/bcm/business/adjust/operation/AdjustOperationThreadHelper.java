package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Reading adjustments for operations and running operations in the background.
 * <ul>
 * <li>{@link #groupAdjustList} and {@link #iterator} read the adjustments (bcm_rptadjust) asked for
 * with their entry rows (bcm_rptadjustdata), in groups, in the order of their ids.</li>
 * <li>{@link #excuteInThread} runs an operation in the background with a progress record
 * (bcm_adjustoperlog): its count, successes, errors, failure messages and state, which the
 * operation's log writes as it goes and keeps in the common cache for those who watch it.</li>
 * </ul>
 */
public final class AdjustOperationThreadHelper {

	private static final String LOG_ENTITY = "bcm_adjustoperlog";
	private static final String LOG_CACHE_PREFIX = "adjustOperLog_";

	private static final ThreadPool POOL;

	static {
		AtomicInteger n = new AtomicInteger();
		// Two fixed threads with an unbounded queue: at most two operations run at once and the
		// rest wait in order. Because of allowCoreThreadTimeOut, a thread ends after a minute
		// without work.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>(),
				r -> new Thread(r, "/fi/bcm/adjustoperation-" + n.incrementAndGet()));
		executor.allowCoreThreadTimeOut(true);
		POOL = new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(executor), OperationContext.get(), x -> {
		});
	}

	private AdjustOperationThreadHelper() {
	}

	/**
	 * Hands the adjustments with the ids to the work group by group (the query's group size): a
	 * group's headers (a list the work may change) and their entry rows by adjustment id (empty when
	 * the query reads no entries). Ids that name no adjustment are left out.
	 */
	public static void groupAdjustList(List<Long> pkids, AdjustOperQueryParam queryParam,
			BiConsumer<List<DynamicObject>, Map<Long, List<DynamicObject>>> work) {
		// The TreeSet drops duplicate ids and sorts them, so groups go in ascending id order. A
		// null id throws here.
		List<Long> ids = new ArrayList<>(new java.util.TreeSet<>(pkids));
		int size = queryParam.getGroupSize();
		for (int from = 0; from < ids.size(); from += size) {
			// For example, 1200 ids with size 500 give groups of 500, 500 and 200. Each group is a
			// view of ids, not a copy.
			List<Long> group = ids.subList(from, Math.min(ids.size(), from + size));
			// The list is copied so the work may add or remove headers without touching the loaded
			// result.
			List<DynamicObject> adjusts = new ArrayList<>(loadAdjusts(group, queryParam.getAdjustSelector()));
			Map<Long, List<DynamicObject>> entries = queryParam.isNeedEntry()
					? loadEntries(group, queryParam.getEntrySelector())
					: new HashMap<>();
			work.accept(adjusts, entries);
		}
	}

	/**
	 * Hands each adjustment with the ids to the work, with its entry rows (read when needEntry, else
	 * an empty list).
	 */
	public static void iterator(Collection<?> pkids, boolean needEntry, AdjConsumer work) {
		List<Long> ids = LongUtil.toLongList(pkids);
		AdjustOperQueryParam param = new AdjustOperQueryParam(needEntry, 0);
		// The group size is 0, so the default size applies.
		groupAdjustList(ids, param, (adjusts, entries) -> {
			for (DynamicObject adjust : adjusts) {
				// Each adjustment without entries gets a fresh list of its own, so the work may
				// add to it.
				work.accept(adjust, entries.getOrDefault(adjust.getLong("id"), new ArrayList<>()));
			}
		});
	}

	private static List<DynamicObject> loadAdjusts(List<Long> ids, String selector) {
		List<DynamicObject> list = new ArrayList<>();
		for (DynamicObject adjust : BusinessDataServiceHelper.load("bcm_rptadjust", selector,
				new QFilter("id", "in", ids).toArray(), "id")) {
			list.add(adjust);
		}
		return list;
	}

	private static Map<Long, List<DynamicObject>> loadEntries(List<Long> adjustIds, String selector) {
		Map<Long, List<DynamicObject>> byAdjust = new LinkedHashMap<>();
		for (DynamicObject entry : BusinessDataServiceHelper.load("bcm_rptadjustdata", selector,
				new QFilter("adjust", "in", adjustIds).toArray(), "adjust,groupnum,dseq,id")) {
			byAdjust.computeIfAbsent(entry.getLong("adjust.id"), k -> new ArrayList<>()).add(entry);
		}
		return byAdjust;
	}

	/**
	 * Runs the operation in the background: a progress record of the operation type with the
	 * record's parameters (model, scenario, year, period) and the run's count is saved as started,
	 * the run reports to the record's log, and the record ends as succeeded or failed (a failure of
	 * the run itself is one more error). Returns the record's id at once.
	 */
	public static long excuteInThread(AdjustOperTypeEnum operType, Map<String, Object> recordParam,
			OperationRunable runable) {
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
		record.set("opertype", operType.name());
		for (String key : new String[] { "model", "scenario", "year", "period" }) {
			// Keys that are absent or null are left unset on the record.
			if (recordParam.get(key) != null) {
				record.set(key, LongUtil.toLong(recordParam.get(key)));
			}
		}
		record.set("count", runable.getCount());
		record.set("creator", RequestContext.get().getCurrUserId());
		record.set("createtime", TimeServiceHelper.now());
		// The record is saved before the run starts, so its id exists and can be returned and
		// watched at once.
		SaveServiceHelper.save(new DynamicObject[] { record });
		AdjRecordLog log = new AdjRecordLog();
		// The log works on the saved record, and its messages carry the type's name followed by a
		// colon.
		log.loadRecord(record, operType.getName() + ":");
		log.startLog();
		POOL.execute(() -> {
			try {
				runable.run(recordParam, log);
			} catch (Throwable t) {
				log.addErrorMsg(t.getMessage() == null ? t.toString() : t.getMessage());
			} finally {
				// endLog always runs, so the record always leaves the started state.
				log.endLog();
			}
		}, RequestContext.get());
		// The id is returned while the run may still be queued or running.
		return record.getLong("id");
	}

	/** Keeps the record's progress in the common cache, where those who watch the operation read it. */
	public static void updateAdjLogCache(DynamicObject record) {
		Map<String, Object> progress = new HashMap<>();
		for (String key : new String[] { "status", "count", "successcount", "errorcount", "failedlog" }) {
			progress.put(key, record.get(key));
		}
		// The cache key is the prefix plus the record's id, so each run replaces only its own
		// entry.
		GlobalCacheServiceHelper.replaceCache(CacheTypeEnum.CommonCache, LOG_CACHE_PREFIX + record.getPkValue(), progress);
	}
}
