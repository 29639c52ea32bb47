package kd.fi.bcm.business.integrationnew.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Runs an integration task for each of its org and scheme pairs. The context (model, scene, year,
 * period, currency) is locked for the run, so two runs of one context do not meet. Each pair
 * works on its execution record (the one the task names, else the one of its context, made when
 * missing): the record is marked running, the step runs, the record is marked done or failed and a
 * collection log row records the result, the step and the time spent. A failing pair does not stop
 * the others; the failures are reported together at the end.
 */
public class IntegrateDispatcher2 {

	/** The step code of a run of the whole collection (import, convert, export). */
	public static final String STEP_ALL = "A";

	private IntegrateDispatcher2() {
	}

	/**
	 * Runs the task: in this call when sync (then true), else in a thread of its own (then false: the
	 * caller learns of the result from the logs).
	 */
	public static boolean submitTask2(IntegrateEntity entity, boolean sync, Consumer<IntegrateContext> task) {
		return submitTask2(entity, sync, STEP_ALL, task);
	}

	/** Runs the task as {@link #submitTask2(IntegrateEntity, boolean, Consumer)}, logging it under the step. */
	public static boolean submitTask2(IntegrateEntity entity, boolean sync, String step, Consumer<IntegrateContext> task) {
		if (sync) {
			run(entity, step, task);
			return true;
		}
		Thread worker = new Thread(() -> run(entity, step, task), "integration-" + entity.getModel().p2);
		worker.setDaemon(true);
		worker.start();
		return false;
	}

	private static void run(IntegrateEntity entity, String step, Consumer<IntegrateContext> task) {
		String modelShowNumber = MemberReader.findModelSNumberById(entity.getModel().p1);
		DLock lock = DLock.create(entity.getLockKey(modelShowNumber));
		if (!lock.tryLock(1000L)) {
			throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。",
					"DIIntegrationNewServiceHelper_16", "fi-bcm-business"));
		}
		List<String> failures = new ArrayList<>();
		try {
			for (IntegrateEntity.OrgScheme pair : entity.getOrgSchemePairs()) {
				DynamicObject record = executeRecord(entity, pair);
				IntegrateContext ctx = new IntegrateContext(entity, pair, record.getLong("id"));
				long start = System.currentTimeMillis();
				mark(record, CollectStatusEnum.RUNNING, entity);
				try {
					task.accept(ctx);
					mark(record, CollectStatusEnum.SUCCESS, entity);
					log(ctx, step, CollectStatusEnum.SUCCESS, ctx.getResult(), start);
				} catch (RuntimeException e) {
					mark(record, CollectStatusEnum.FAIL, entity);
					String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
					log(ctx, step, CollectStatusEnum.FAIL, msg, start);
					failures.add(pair + ": " + msg);
				}
			}
		} finally {
			lock.unlock();
		}
		if (!failures.isEmpty()) {
			throw new KDBizException(String.join("\n", failures));
		}
	}

	/** The execution record the task names (custom parameter "executeId"), else the one of the pair's context. */
	private static DynamicObject executeRecord(IntegrateEntity entity, IntegrateEntity.OrgScheme pair) {
		Object executeId = entity.getCustomParam("executeId");
		if (executeId != null && entity.getOrgSchemePairs().size() == 1) {
			DynamicObject record = BusinessDataServiceHelper.loadSingle(Long.valueOf(executeId.toString()),
					"bcm_isschemeexecuterec");
			if (record != null) {
				return record;
			}
		}
		QFilter qf = new QFilter("model", "=", entity.getModel().p1).and("scenario", "=", entity.getScene().p1)
				.and("fy", "=", entity.getYear().p1).and("period", "=", entity.getPeriod().p1)
				.and("currency", "=", entity.getCurrency().p1).and("scheme", "=", pair.getSchemeId())
				.and("org", "=", pair.getOrgId());
		DynamicObject[] found = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", "id", qf.toArray());
		if (found.length > 0) {
			return BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), "bcm_isschemeexecuterec");
		}
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
		record.set("model", entity.getModel().p1);
		record.set("scheme", pair.getSchemeId());
		record.set("org", pair.getOrgId());
		record.set("scenario", entity.getScene().p1);
		record.set("fy", entity.getYear().p1);
		record.set("period", entity.getPeriod().p1);
		record.set("currency", entity.getCurrency().p1);
		record.set("checkstatus", CheckStatusEnum.READY.getValue());
		record.set("collectstatus", CollectStatusEnum.READY.getValue());
		SaveServiceHelper.save(new DynamicObject[]{record});
		return record;
	}

	private static void mark(DynamicObject record, CollectStatusEnum status, IntegrateEntity entity) {
		record.set("collectstatus", status.getValue());
		record.set("modifier", RequestContext.get().getCurrUserId());
		record.set("modifydate", new Date());
		if (status != CollectStatusEnum.RUNNING) {
			record.set("endtime", new Date());
		}
		record.set("paramjson", JSON.toJSONString(paramsOf(entity)));
		SaveServiceHelper.save(new DynamicObject[]{record});
	}

	private static Map<String, Object> paramsOf(IntegrateEntity entity) {
		Map<String, Object> params = new LinkedHashMap<>();
		for (String key : new String[]{"firstType", "operation"}) {
			Object v = entity.getCustomParam(key);
			if (v != null) {
				params.put(key, v instanceof Enum ? ((Enum<?>) v).name() : v);
			}
		}
		params.put("fromSchedule", entity.isFromSchedule());
		return params;
	}

	private static void log(IntegrateContext ctx, String step, CollectStatusEnum status, String text, long start) {
		IntegrateEntity entity = ctx.getEntity();
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("di_isschemecollectlog");
		log.set("id", GlobalIdUtil.genGlobalLongId());
		log.set("model", entity.getModel().p1);
		log.set("fy", entity.getYear().p1);
		log.set("period", entity.getPeriod().p1);
		log.set("scenario", entity.getScene().p1);
		log.set("currency", entity.getCurrency().p1);
		log.set("org", ctx.getOrgScheme().getOrgId());
		log.set("scheme", ctx.getOrgScheme().getSchemeId());
		log.set("importmode", ISImportModeUtil.getImportModeBySchemeDI(ctx.getOrgScheme().getSchemeId()));
		log.set("error", text);
		log.set("result", " ");
		log.set("collector", RequestContext.get().getCurrUserId());
		log.set("collectorstate", status.getValue());
		log.set("collecttime", TimeServiceHelper.now());
		log.set("executerec", ctx.getExecuteId());
		log.set("step", step);
		log.set("spend", IntegrationNewServiceHelper.calculate(System.currentTimeMillis() - start).toString());
		SaveServiceHelper.save(new DynamicObject[]{log});
	}
}
