/*
 * Runs integration scheme, import mode, catalog and scheme-info saves and a schedule plan
 * execution through the shell on the model loaded from three scripts, then checks output text and
 * stored rows. SCHEME holds the common fields of a new scheme for target 7003 and ends in a space
 * so the caller's fields can follow. The loaded data persists across tests, and the scheduled test
 * runs the same plan twice to check the second run's cells too. run returns the captured bytes
 * decoded as UTF-8, and joined reads one field of the matching rows, ordered by that field, and
 * joins the values with commas.
 */
package kd.fi.bcm.opplugin.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * The integration scheme operations and the scheduled integration (I3) as the shell runs them on
 * the example's model DI1, and the checks they rest on.
 */
class IntegrationSchemeOpsTest {

	/**
	 * Resolved against the working directory the tests run from.
	 */
	private static final String EXAMPLES = "../examples/";
	private static final String SCHEME = "op bcm_isscheme save new model=60 istarg=7003 singlemetric=amount status=1 versionnumber=1 ";

	/**
	 * Runs once for the class, so schemes, modes and cube cells persist from test to test.
	 */
	@BeforeAll
	static void loadModel() {
		run("sql " + EXAMPLES + "integration/model.sql", "sql " + EXAMPLES + "integration/schemes.sql",
				"sql " + EXAMPLES + "integration/more.sql");
	}

	/**
	 * Executes the lines in order on one Shell, so later lines see earlier saves.
	 */
	private static String run(String... lines) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true));
		for (String line : lines) {
			shell.execute(line);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String joined(String entity, String field, QFilter filter) {
		// Ordering by the same field makes the joined string stable, as in
		// "account,entity,project".
		return QueryServiceHelper.query(entity, field, filter.toArray(), field).stream().map(r -> r.getString(field))
				.collect(Collectors.joining(","));
	}

	@Test
	void newSchemePresetsItsSourceDimensionsAndMappings() {
		// A scheme with source 7002 must come with three base entries and two dimension maps.
		String out = run(SCHEME + "number=S4 name=中间库方案 issrc=7002 effectivedate=2020-01-01");
		assertTrue(out.contains("result: success=true"), out);
		QFilter s4 = new QFilter("scheme.number", "=", "S4");
		assertEquals("account,entity,project", joined("bcm_isbaseentlist", "number", s4));
		assertEquals("Account-account,Entity-entity", joined("bcm_isdimmap", "number", s4));
	}

	@Test
	void extensionSchemePresetsItsExtensionDimensions() {
		// An extension source 7004 with its extension model and table presets only ChangeType,
		// mapped with type 5.
		String out = run(SCHEME + "number=S5 name=扩展方案 issrc=7004 extendsmodel=7531 extendstable=t_di_ext_s5 effectivedate=2020-01-01");
		assertTrue(out.contains("result: success=true"), out);
		QFilter s5 = new QFilter("scheme.number", "=", "S5");
		assertEquals("ChangeType", joined("bcm_isbaseentlist", "number", s5));
		DynamicObject map = QueryServiceHelper.queryOne("bcm_isdimmap", "number,mappedtype", s5.toArray());
		assertEquals("ChangeType-ChangeType", map.getString("number"));
		assertEquals("5", map.getString("mappedtype"));
	}

	@Test
	void schemeVersionsNeedOrderedDatesWordNumbersAndNoOverlap() {
		// One save has both a hyphenated number and an expiry before its start; both messages must
		// appear in the output.
		String bad = run(SCHEME + "number=S-6 name=错误 issrc=7001 effectivedate=2021-01-01 expiringdate=2020-12-31");
		assertTrue(bad.contains("填写的“失效日期”不能早于“生效日期”。"), bad);
		assertTrue(bad.contains("编码不可包含数字，字母和下划线以外的字符，请修改后重试。"), bad);
		// S1's version V1.0 is expected in the loaded data; a version 2 starting 2020-06-01
		// overlaps its period.
		String overlap = run(SCHEME + "number=S1 name=二版 issrc=7001 effectivedate=2020-06-01 versionnumber=2");
		assertTrue(overlap.contains("有效期间与版本V1.0重叠，请修改后重试。"), overlap);
		// Scheme 7203 is first set to expire on 2020-05-31; a version 2 of S3 starting that same
		// day still overlaps, while one starting the next day is accepted.
		String boundary = run("op bcm_isscheme save 7203 expiringdate=2020-05-31",
				SCHEME + "number=S3 name=停用二版 issrc=7001 effectivedate=2020-05-31 versionnumber=2",
				SCHEME + "number=S3 name=停用二版 issrc=7001 effectivedate=2020-06-01 versionnumber=2");
		assertTrue(boundary.contains("有效期间与版本V1.0重叠"), boundary);
		// endsWith requires the accepted save's row, with its start date and version 2, to be the
		// last thing printed.
		assertTrue(boundary.endsWith("| 停用二版 | 60 | 7001 | 7003 | 0 |  | amount |  | 1 | 0 | 0 | false | 2020-06-01 00:00:00.0 | null | 2\n"),
				boundary);
	}

	@Test
	void importModeLinksToItsSchemeAndRefusesADuplicateUnlogged() {
		// The second IM7 save is a duplicate: scheme 7203 links to the first IM7, scheme 7202
		// keeps IM2, and no log row is written for the refusal.
		String out = run("op bcm_isimportmode save new number=IM7 name=覆盖 model=60 scheme=7203 importmode=1",
				"op bcm_isimportmode save new number=IM7 name=累加 model=60 scheme=7202 importmode=2");
		assertTrue(out.contains("message: 编码重复。"), out);
		assertEquals("IM7", QueryServiceHelper.queryOne("bcm_isscheme", "importmode.number",
				new QFilter("id", "=", 7203L).toArray()).getString("importmode.number"));
		assertEquals("IM2", QueryServiceHelper.queryOne("bcm_isscheme", "importmode.number",
				new QFilter("id", "=", 7202L).toArray()).getString("importmode.number"));
		assertFalse(QueryServiceHelper.exists("bos_applog",
				new QFilter("opdescription", "=", "方案S2 定时集成，新增集成模式为“累加”").toArray()));
	}

	@Test
	void editedImportModeStampsItsModifierNotItsCreator() {
		// Edits the existing mode 7302 by id.
		String out = run("op bcm_isimportmode save 7302 name=累加二");
		assertTrue(out.contains("result: success=true"), out);
		DynamicObject mode = QueryServiceHelper.queryOne("bcm_isimportmode", "creator,createdate,modifier,modifydate",
				new QFilter("id", "=", 7302L).toArray());
		// The creator and create date of the loaded row stay untouched, while the modifier and
		// modify date are set and a modify log row is written.
		assertEquals(0L, mode.getLong("creator"));
		assertNull(mode.getDate("createdate"));
		assertEquals(1L, mode.getLong("modifier"));
		assertNotNull(mode.getDate("modifydate"));
		assertTrue(QueryServiceHelper.exists("bos_applog", new QFilter("opname", "=", "修改集成模式").toArray()));
	}

	@Test
	void catalogsAndSchemeInfosCheckTheirFields() {
		// In order: a new CAT7, a clash on number, a clash on name, a clash on both, a malformed
		// number; then SE7, a second SE7, and SE8 without a source system.
		String out = run("op bcm_schemecatalog save new number=CAT7 name=目录七 model=60 type=2",
				"op bcm_schemecatalog save new number=CAT7 name=目录八 model=60 type=2",
				"op bcm_schemecatalog save new number=CAT8 name=目录七 model=60 type=2",
				"op bcm_schemecatalog save new number=CAT7 name=目录七 model=60 type=2",
				"op bcm_schemecatalog save new number=CAT-9 name=目录九 model=60 type=2",
				"op bcm_schemeentity save new number=SE7 name=信息 model=60 sourcedatasys=DI targetdatasys=BCM",
				"op bcm_schemeentity save new number=SE7 name=信息二 model=60 sourcedatasys=DI targetdatasys=BCM",
				"op bcm_schemeentity save new number=SE8 name=信息三 model=60 targetdatasys=BCM");
		assertTrue(out.contains("(SchemeCatalogConfirmValidator) “编码”重复。"), out);
		assertTrue(out.contains("(SchemeCatalogConfirmValidator) “名称”重复。"), out);
		assertTrue(out.contains("(SchemeCatalogConfirmValidator) “编码”、“名称”重复。"), out);
		assertTrue(out.contains("(SchemeCatalogConfirmValidator) 编码不可包含数字，字母和下划线以外的字符"), out);
		assertTrue(out.contains("(SchemeInfoConfirmValidator) 存在相同的编码"), out);
		assertTrue(out.contains("(SchemeInfoConfirmValidator) 数据源系统不能为空"), out);
	}

	@Test
	void scheduledIntegrationRunsEachLeafOrgOfThePlan() {
		// The year member is built from the current calendar year, the year the run's cells are
		// expected under.
		String year = "FY" + Calendar.getInstance().get(Calendar.YEAR);
		String out = run("op bcm_isscheduleplan execute 7801", "cube DI1");
		assertTrue(out.contains("result: success=true"), out);
		assertTrue(out.contains("Account:1001,ChangeType:EndBalance,Currency:EC,Entity:E02,Period:M_M01,Scenario:Actual,Year:" + year + " | FMONEY=5"), out);
		assertTrue(out.contains("Account:1002,ChangeType:EndBalance,Currency:EC,Entity:E02,Period:M_M01,Scenario:Actual,Year:" + year + " | FMONEY=22"), out);
		// After the run, scheme 7202's collect log holds two rows, both at step A.
		assertEquals("A,A", joined("di_isschemecollectlog", "step", new QFilter("scheme", "=", 7202L)));
		// A second run of plan 7801; E01's cell must then show 22.
		String again = run("op bcm_isscheduleplan execute 7801", "cube DI1");
		assertTrue(again.contains("Entity:E01,Period:M_M01,Scenario:Actual,Year:" + year + " | FMONEY=22"), again);
	}

	@Test
	void scheduledIntegrationNeedsTheSchemesScene() {
		// A new plan for scheme 7201 with entity 6103 must be refused because S1 has no scene
		// configured.
		String out = run("op bcm_isscheduleplan execute new model=60 scheme=7201 entity=6103 range=10");
		assertTrue(out.contains("方案: S1 没有配置情景"), out);
	}
}
