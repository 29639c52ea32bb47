/*
 * Checks that MessageConsumerFactory.getConsumer picks a consumer by the message's type and that
 * each consumer's consume writes what it should. One test sends JSON through the shell's mq
 * command, which MessageCommands.register adds. The others build an MQMessage with message() and
 * hand it straight to deliver(). Results are read back from tables with QueryServiceHelper or from
 * the common AppCache region.
 */
package kd.fi.bcm.business.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.MessageCommands;
import kd.bos.shell.Shell;
import kd.fi.bcm.common.cache.localcache.SyncCacheUtil;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;

/**
 * L3, messages routed to their consumers as the shell's queue delivers them, and what each
 * consumer does; data: examples/permission/perm.sql.
 */
class MessageConsumerFactoryTest {

	@BeforeAll
	static void load() throws Exception {
		// Loaded once for all tests; the org, model and execution ids used below rely on it.
		run("sql ../examples/permission/perm.sql");
	}

	private static String run(String... lines) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		// Each run makes its own Shell, so the mq command is registered on it before any line
		// runs.
		MessageCommands.register(shell);
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/**
	 * keyValues alternate key and value, and LinkedHashMap keeps their order. message(type,
	 * "model", 10) gives {model=10}. An odd count fails on keyValues[i + 1], and a non-String key
	 * fails the cast.
	 */
	private static MQMessage message(MQMessageTypeEnum type, Object... keyValues) {
		Map<String, Object> content = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			content.put((String) keyValues[i], keyValues[i + 1]);
		}
		return new MQMessage(type, content);
	}

	/**
	 * Consumes on the calling thread with the consumer the factory picks, without the queue.
	 */
	private static void deliver(MQMessage message) {
		MessageConsumerFactory.getConsumer(message).consume(message);
	}

	@Test
	void theQueueDeliversEachMessageToItsConsumer() throws Exception {
		// The first JSON message should land in bos_applog; the second sets execution record 9001
		// to finished.
		String out = run("mq bcm {\"messageType\":\"Type_Op_event_Log\",\"content\":{\"model\":10,\"entity\":\"bcm_model\","
				+ "\"opName\":\"刷新\",\"description\":\"缓存已刷新\"}}",
				"mq bcm {\"messageType\":\"Type_DIIntegration\",\"content\":{\"executeId\":9001,\"status\":\"finished\"}}");
		assertTrue(out.contains("= delivered to OpEventLogConsumer"), out);
		DynamicObject log = QueryServiceHelper.queryOne("bos_applog", "opname,bizobjid,bizappid",
				new QFilter("opdescription", "=", "缓存已刷新").toArray());
		// Three fields are joined with spaces so one comparison checks them all.
		assertEquals("刷新 bcm_model 1BCMAPP0CM01", log.getString("opname") + " " + log.getString("bizobjid") + " "
				+ log.getString("bizappid"));
		assertEquals("finished", QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "executestatus",
				new QFilter("id", "=", 9001L).toArray()).getString("executestatus"));
	}

	@Test
	void eachKindHasItsConsumerAndNoKindNone() {
		// Names follow MQMessageTypeEnum.values() position by position, for example values()[0] to
		// TemplateDispenseCacheConsumer. Reordering the enum breaks this test.
		String[] consumers = { "TemplateDispenseCacheConsumer", "TemplateCacheConsumer", "ClearLocalCacheConsumer",
				"AuditSummaryLogConsumer", "OpEventLogConsumer", "DataCollectConsumer", "DataTraceFromConsumer",
				"IntegrationConsumer", "DIIntegrationConsumer" };
		for (int i = 0; i < consumers.length; i++) {
			MQMessageTypeEnum type = MQMessageTypeEnum.values()[i];
			assertEquals(consumers[i], MessageConsumerFactory.getConsumer(message(type)).getClass().getSimpleName());
		}
		// A message with a null type gets no consumer and throws.
		assertThrows(RuntimeException.class, () -> MessageConsumerFactory.getConsumer(message(null)));
	}

	@Test
	void cacheMessagesDropTheEntriesAndStampThem() {
		// Three entries are seeded in the common region. Each message below names one of them: the
		// key itself, template 55 and model 10.
		AppCache.get(CacheTypeEnum.CommonCache.getRegion()).put("bcm_memberperm_101", "[]");
		AppCache.get(CacheTypeEnum.CommonCache.getRegion()).put("template_55", "{}");
		AppCache.get(CacheTypeEnum.CommonCache.getRegion()).put("templatedispense_10", "{}");
		deliver(message(MQMessageTypeEnum.Type_Local_Cache_Clear, "keys", Collections.singletonList("bcm_memberperm_101")));
		deliver(message(MQMessageTypeEnum.Type_Template_Cache_Clear, "templates", Arrays.asList(55)));
		deliver(message(MQMessageTypeEnum.Type_TemplateDispense_Cache_Clear, "model", 10));
		for (String key : new String[] { "bcm_memberperm_101", "template_55", "templatedispense_10" }) {
			// Each key is gone from the cache and has a sync time above zero.
			assertNull(AppCache.get(CacheTypeEnum.CommonCache.getRegion()).get(key, String.class), key);
			assertTrue(SyncCacheUtil.getTimeFromAppCache(key) > 0, key);
		}
	}

	@Test
	void aDataCollectMessageKeepsOneRecordAndStampsTheStartWhenRunning() {
		// Status "0" creates the record without a start time. Status "1" for the same keys updates
		// that record, keeping one row, and stamps the start.
		deliver(collect("0"));
		QFilter[] org = new QFilter("org", "=", 2104L).toArray();
		assertNull(QueryServiceHelper.query("bcm_datacollect", "starttime", org).get(0).getDate("starttime"));
		deliver(collect("1"));
		DynamicObjectCollection rows = QueryServiceHelper.query("bcm_datacollect", "collectstatus,starttime", org);
		assertEquals(1, rows.size());
		assertEquals("1", rows.get(0).getString("collectstatus"));
		assertTrue(rows.get(0).getDate("starttime") != null);
	}

	/**
	 * Model, scenario, year, period, org 2104 and template 88 are the same on every call, so both
	 * deliveries address one record.
	 */
	private static MQMessage collect(String status) {
		return message(MQMessageTypeEnum.Type_DataCollect, "model", 10, "scenario", 0, "fy", 0, "period", 0, "org", 2104,
				"template", 88, "status", status);
	}

	@Test
	void logMessagesWriteTheirRows() {
		// The three log types write to three tables, read back by model, cell key and scheme id.
		deliver(message(MQMessageTypeEnum.Type_Audit_Summary_Log, "model", 20, "opName", "审核", "summary", "R01 审核完成"));
		deliver(message(MQMessageTypeEnum.Type_DataTrace_DataFrom, "model", 20, "cell", "Entity:R01E", "source", "DI"));
		deliver(message(MQMessageTypeEnum.Type_Integration, "model", 20, "scheme", 5, "status", "ok", "message", "12 行"));
		assertEquals("R01 审核完成", QueryServiceHelper.queryOne("bcm_auditsummarylog", "summary",
				new QFilter("model", "=", 20L).toArray()).getString("summary"));
		assertEquals("DI", QueryServiceHelper.queryOne("bcm_datatracefrom", "source",
				new QFilter("cellkey", "=", "Entity:R01E").toArray()).getString("source"));
		assertEquals("ok", QueryServiceHelper.queryOne("bcm_integrationlog", "status",
				new QFilter("schemeid", "=", 5L).toArray()).getString("status"));
	}

	@Test
	void anIntegrationMessageForNoExecutionIsRefused() {
		// No execution record 404 exists, so the consumer throws KDBizException instead of writing
		// a status.
		KDBizException e = assertThrows(KDBizException.class,
				() -> deliver(message(MQMessageTypeEnum.Type_DIIntegration, "executeId", 404, "status", "finished")));
		assertEquals("执行记录404不存在。", e.getMessage());
	}
}
