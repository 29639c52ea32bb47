/*
 * Saves model administrator records (bcm_modelperm) through the command shell, over perm.sql plus
 * the rows that load inserts. Each check reads three results: the shell's printed output, the
 * joined names kept in the record's username field, and the bos_applog descriptions for the model
 * number. Records 620 and 630 and users 11 to 14 come from load, so the checks depend on those
 * rows. Record 620 is shared by two checks, and the count of one log entry holds only if the
 * rejected saves of the other check write no M02 entry.
 */
package kd.fi.bcm.opplugin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * L1, saving a model's administrators as the shell runs it on the example's data
 * (examples/permission/perm.sql), with the checks and the log of the save.
 */
class ModelPermSaveOpTest {

	@BeforeAll
	static void load() throws Exception {
		run("sql ../examples/permission/perm.sql");
		// Record 620 links model 40 and record 630 links model 30, each with user 2 as its one
		// administrator. Users 11 to 14 carry 12-character names for the cut check.
		DB.runScript(String.join("\n",
				"insert into t_bcm_modelperm (fid, fmodelid) values (620, 40);",
				"insert into t_bcm_modelpermentry (fentryid, fid, fseq, feusersid) values (6201, 620, 1, 2);",
				"insert into t_bcm_modelperm (fid, fmodelid) values (630, 30);",
				"insert into t_bcm_modelpermentry (fentryid, fid, fseq, feusersid) values (6301, 630, 1, 2);",
				"insert into t_bos_user (fid, fnumber, fname) values (11, 'l1', '集团财务共享中心总账一组');",
				"insert into t_bos_user (fid, fnumber, fname) values (12, 'l2', '集团财务共享中心总账二组');",
				"insert into t_bos_user (fid, fnumber, fname) values (13, 'l3', '集团财务共享中心总账三组');",
				"insert into t_bos_user (fid, fnumber, fname) values (14, 'l4', '集团财务共享中心总账四组');"));
	}

	private static String run(String... lines) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	private static List<String> log(String modelNumber) {
		// The trailing space in the pattern keeps "R01" from matching descriptions of a number
		// such as "R010". Ordering by id gives the entries in the order they were written.
		return QueryServiceHelper.query("bos_applog", "opdescription", new QFilter("opdescription", "like", modelNumber + " %")
				.toArray(), "id").stream().map(r -> r.getString("opdescription")).collect(Collectors.toList());
	}

	private static String userName(long modelPermId) {
		return QueryServiceHelper.queryOne("bcm_modelperm", "username", new QFilter("id", "=", modelPermId).toArray())
				.getString("username");
	}

	@Test
	void savingAdministratorsJoinsTheirNamesAndLogsWhoWasNamedOrRemoved() throws Exception {
		// Both saves run in one shell. Save 601 adds user 3 as a second administrator, and save
		// 602 puts user 4 in place of the administrator in row 1.
		String out = run("op bcm_modelperm save 601 modelpermentry[2].eusers=3",
				"op bcm_modelperm save 602 modelpermentry[1].eusers=4");
		// The printed record shows the names of its administrators joined with "、".
		assertTrue(out.contains("601 | 10 | 0 | 会计、审计"), out);
		assertEquals("会计、审计", userName(601));
		assertTrue(log("M01").contains("M01 集团合并体系，指定管理员u3-审计 成功。"), log("M01").toString());
		assertTrue(log("R01").contains("R01 集团报表体系，指定管理员u4-分析员 成功。"), log("R01").toString());
		// Replacing an administrator logs both the one named and the one removed.
		assertTrue(log("R01").contains("R01 集团报表体系，移除管理员u3-审计 成功。"), log("R01").toString());
	}

	@Test
	void aSaveWithoutChangeStillLeavesALogEntry() throws Exception {
		// User 2 is already the administrator of record 620, so the save changes nothing but still
		// writes exactly one entry.
		run("op bcm_modelperm save 620 modelpermentry[1].eusers=2");
		assertEquals(1, log("M02").size());
		assertEquals("M02 筹建合并体系，指定管理员成功，无管理员变动。", log("M02").get(0));
	}

	@Test
	void aRecordNeedsAModelAndAnAdministrator() throws Exception {
		String out = run("op bcm_modelperm save 620 model=null", "op bcm_modelperm save 620 modelpermentry=null");
		assertTrue(out.contains("(ModelPermSaveValidator) 体系不能为空。"), out);
		assertTrue(out.contains("(ModelPermSaveValidator) 必须至少指定一名管理员。"), out);
		// Both saves are rejected, so record 620 still belongs to model 40.
		assertEquals(40L, QueryServiceHelper.queryOne("bcm_modelperm", "model", new QFilter("id", "=", 620L).toArray())
				.getLong("model"));
	}

	@Test
	void aLongListOfNamesIsCut() throws Exception {
		run("op bcm_modelperm save 630 modelpermentry[1].eusers=11 modelpermentry[2].eusers=12 modelpermentry[3].eusers=13"
				+ " modelpermentry[4].eusers=14");
		String names = userName(630);
		// The full join of four 12-character names with three separators has 51 characters. The
		// expected text keeps its first 45 characters (three names, two separators, the third "、"
		// and six characters of the fourth name) and adds "...".
		assertEquals("集团财务共享中心总账一组、集团财务共享中心总账二组、集团财务共享中心总账三组、集团财务共享...", names);
		// the first administrator's own name, which the join was built on, is as before
		assertEquals("集团财务共享中心总账一组", BusinessDataServiceHelper.loadSingleFromCache(11L, "bos_user").getString("name"));
	}
}
