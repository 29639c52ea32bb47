package kd.fi.bcm.business.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.shell.Shell;

/**
 * The templates distributed to an org (job G3) on the example's model INV: T01 to G01 alone, T02
 * to the non-leaf orgs below the root, T03 to the root alone; the work paper PT01 to G01 (in force
 * from December 2020), PT02 to the root and the orgs below it (from March 2021).
 */
class InvTemplateDistributionServiceTest {

	/**
	 * The shell output is not read; only the loaded data counts.
	 */
	@BeforeAll
	static void loadModel() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		shell.execute("sql ../examples/investment/model.sql");
		shell.execute("sql ../examples/investment/invest.sql");
	}

	/**
	 * The method name and its arguments follow the class name after a dot.
	 */
	private static String call(String args) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Shell(new PrintStream(out, true, "UTF-8"))
				.execute("call kd.fi.bcm.business.invest.sheet.InvTemplateDistributionService." + args);
		return out.toString("UTF-8");
	}

	@Test
	void theWorkPapersInForceForAnOrgAndPeriodAreListed() throws Exception {
		// Arguments are model, org, year, period, scenario. PT01 has been in force since December
		// 2020, so it covers January 2021; PT02 only starts in March.
		String out = call("queryTemplateByEntityId 60 6702 6402 6502 6602");
		assertTrue(out.contains("\"number\":\"PT01\""), out);
		assertFalse(out.contains("PT02"), out);
		// With year 0, nothing is in force and the list is empty.
		assertTrue(call("queryTemplateByEntityId 60 6702 0 6502 6602").contains("= []"));
	}

	@Test
	void anOrgGetsItsOwnTemplatesAndThoseOfItsParentsForEveryLevel() {
		// The result is a set of template numbers, so order does not count.
		assertEquals(new HashSet<>(Arrays.asList("T01", "T02")),
				InvTemplateDistributionService.queryTemplateByEntityId(60L, 6702L, "bcm_invelimtplassign"));
		assertEquals(new HashSet<>(Arrays.asList("T02", "T03")),
				InvTemplateDistributionService.queryTemplateByEntityId(60L, 6701L, "bcm_invelimtplassign"));
		// a leaf or an independent legal person gets none
		assertTrue(InvTemplateDistributionService.queryTemplateByEntityId(60L, 6703L, "bcm_invelimtplassign").isEmpty());
	}

	@Test
	void aTemplateExpiringBeforeThePeriodEndsIsLeftOut() throws Exception {
		// 15 January is before January ends, so PT01 drops out. The finally block restores the
		// date so other tests still see PT01.
		DB.execute(null, "update t_bcm_papertemplate set fexpiringdate = timestamp '2021-01-15 00:00:00' where fid = 61601", null);
		try {
			assertFalse(call("queryTemplateByEntityId 60 6702 6402 6502 6602").contains("PT01"));
		} finally {
			DB.execute(null, "update t_bcm_papertemplate set fexpiringdate = null where fid = 61601", null);
		}
	}

	@Test
	void nonIndependentParentsAreFoundBelowAMember() {
		// Order counts here: Entity comes before G01.
		assertEquals(Arrays.asList("Entity", "G01"), InvTemplateDistributionService
				.getAllChildNonIndependentParent("bcm_entitymembertree", 6701L, 60L, true).stream().map(i -> i.getNumber())
				.collect(Collectors.toList()));
		assertTrue(InvTemplateDistributionService.isSelfNonIndependentParent("bcm_entitymembertree", 6702L));
		assertFalse(InvTemplateDistributionService.isSelfNonIndependentParent("bcm_entitymembertree", 6703L));
	}
}
