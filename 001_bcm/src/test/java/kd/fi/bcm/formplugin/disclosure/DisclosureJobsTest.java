/*
 * Runs the disclosure jobs end to end through the command shell on model FA01 (id 7000000001): the
 * set-up wizard, template copy, Word file storage, the extension-model and extension-data web
 * APIs, and the dimension service of an outside data source. Three example SQL scripts are loaded
 * once. Each test then sends command lines to a fresh Shell and checks either the printed text or
 * the rows read back with QueryServiceHelper. The tests share one database, so state persists
 * between them: the wizard test runs three times against the same model, and the second copy run
 * depends on TC1 existing.
 */
package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * J2, disclosure, as the shell runs it on the example's model FA01: the set-up wizard, a template
 * copied, the Word file kept, the extension-model web APIs and the dimension service of a data
 * source on another platform; the checks and rules they rest on.
 */
class DisclosureJobsTest {

	/**
	 * Relative to the working directory of the test run.
	 */
	private static final String EXAMPLES = "../examples/";
	private static final String WIZARD = "open fidm_modelguide kd.fi.bcm.formplugin.disclosure.model.DiscModelGuide appId=";
	private static final String COPY = "open fidm_templatecopy kd.fi.bcm.formplugin.disclosure.template.DiscTemplateEdit4Copy "
			+ "modelId=7000000001 templateId=7000000601";
	private static final String EXTDATA = "webapi kd.fi.bcm.formplugin.disclosure.intergration.GetExFiledInfoServerPlugin ";

	/**
	 * Runs once before any test, in a single shell, loading the model, the disclosure data and the
	 * templates in that order.
	 */
	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "analysis/model.sql", "sql " + EXAMPLES + "analysis/disclosure.sql",
				"sql " + EXAMPLES + "analysis/templates.sql");
	}

	/**
	 * Each call builds a new Shell printing into memory with autoflush, executes the lines in
	 * order and returns all the output as one UTF-8 string; only what the commands write to the
	 * database outlives the call.
	 */
	private static String run(String... lines) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Shell shell = new Shell(new PrintStream(out, true, "UTF-8"));
		for (String line : lines) {
			shell.execute(line);
		}
		return out.toString("UTF-8");
	}

	/**
	 * Opens the model guide for the given application, chooses an existing model (modelfrom and
	 * existmodel both "1"), picks row 0 of the list between the two next steps and closes; the
	 * output is returned so a caller can look for a refusal tip.
	 */
	private static String wizard(String app) throws UnsupportedEncodingException {
		return run(WIZARD + app, "set modelfrom \"1\"", "set existmodel \"1\"", "click btnnext", "click billlistap1 0", "click btnnext", "close");
	}

	@Test
	void setUpWizardMakesOneFinancialDataModelPerModelAndApplication() throws Exception {
		wizard("fidm");
		DynamicObject model = QueryServiceHelper.queryOne("fidm_model", "number,modeltype,modelsourcetype,model,apptype",
				new QFilter("id", "=", 7000000001L).toArray());
		// All five fields are joined with "|" so one assertion shows every mismatch; the model
		// field points back at the same id, 7000000001.
		assertEquals("FA01|1|bcm_model|7000000001|1", model.getString("number") + "|" + model.getString("modeltype") + "|"
				+ model.getString("modelsourcetype") + "|" + model.getLong("model") + "|" + model.getString("apptype"));
		// The first run makes exactly two catalog roots for the model.
		assertEquals(2, QueryServiceHelper.query("fidm_modulecatalog", "id", new QFilter("model", "=", 7000000001L).toArray()).size());
		assertTrue(QueryServiceHelper.exists("bcm_modelperm", new QFilter("fidmmodel", "=", 7000000001L).and("app", "=", "fidm").toArray()));
		// the analysis application on the same model: both; the catalog roots are not made twice
		wizard("far");
		// After both the fidm and far wizards the application type becomes "3", while the catalog
		// count stays at 2.
		assertEquals("3", QueryServiceHelper.queryOne("fidm_model", "apptype", new QFilter("id", "=", 7000000001L).toArray()).getString("apptype"));
		assertEquals(2, QueryServiceHelper.query("fidm_modulecatalog", "id", new QFilter("model", "=", 7000000001L).toArray()).size());
		// A third fidm run is refused, and the only evidence of that is the tip in the printed
		// output.
		assertTrue(wizard("fidm").contains("您选择的体系已经存在分析体系"));
	}

	@Test
	void copiedTemplateKeepsItsChaptersAndTheLinksOfItsModules() throws Exception {
		// COPY opens the copy form on template 7000000601 of the model, and btnok prints its
		// return value.
		assertTrue(run(COPY, "set number \"TC1\"", "set name \"副本\"", "click btnok").contains("returned: true"));
		long copy = QueryServiceHelper.queryOne("fidm_template", "id", new QFilter("number", "=", "TC1").toArray()).getLong("id");
		// Sorting by number makes get(0) and get(1) the first and second chapters.
		DynamicObjectCollection chapters = QueryServiceHelper.query("fidm_chapter", "id,number,entryentity.module.properties",
				new QFilter("template", "=", copy).toArray(), "number");
		assertEquals(3, chapters.size());
		String m1 = chapters.get(0).getString("entryentity.module.properties");
		String m2 = chapters.get(1).getString("entryentity.module.properties");
		// The second chapter's module JSON has a pid equal to the first chapter's module id, so
		// the parent link survives the copy.
		assertEquals(JSON.parseObject(m1).getString("id"), JSON.parseObject(m2).getString("pid"));
		assertEquals(5, QueryServiceHelper.query("fidm_dataset", "id", new QFilter("chapterid", "=", chapters.get(0).getLong("id")).toArray()).size());
		// One shell shows three refusals in order: btnok before any number is set, then the taken
		// number TC1, then "a..b", which breaks the character rule.
		String refused = run(COPY, "set name \"重复\"", "click btnok", "set number \"TC1\"", "click btnok", "set number \"a..b\"", "click btnok", "show", "close");
		assertTrue(refused.contains("tip: 请输入编码和名称。"), refused);
		assertTrue(refused.contains("tip: 已存在相同编码的数据，请修改。"), refused);
		assertTrue(refused.contains("tip: 编码只可包含半角数字"), refused);
	}

	@Test
	void wordFileIsKeptOverwrittenAndSavedAsANewFileBesideATakenName() throws Exception {
		String out = run("js " + EXAMPLES + "analysis/word.js");
		// The script prints each save as "label: path -> content"; file names in the paths may
		// appear URL-encoded, and a taken name gets a "(1)" suffix.
		assertTrue(out.contains("again: /stand-in/stand-in/fidm/fidm_template/7000000601/年报 附注.docx -> 附注 v2"), out);
		assertTrue(out.contains("%E5%89%AF%E6%9C%AC(1).docx -> 附注 v2"), out);
		assertTrue(out.contains("overwrite: /stand-in/stand-in/fidm/fidm_template/7000000602/%E9%99%84%E6%B3%A8%E5%89%AF%E6%9C%AC.docx -> 附注 v3"), out);
	}

	@Test
	void extensionModelWebApiListsModelsAndFields() throws Exception {
		String api = "webapi kd.fi.bcm.formplugin.disclosure.intergration.getExtModelAndFieldServerPlugin ";
		// Four requests share one shell: the list for FA01, the INV fields, the fields by
		// extendsmodelid 7000000402, and the unknown model FA09.
		String out = run(api + "{\"model\":\"FA01\"}", api + "{\"model\":\"FA01\",\"extnumber\":\"INV\"}",
				api + "{\"model\":\"FA01\",\"extendsmodelid\":7000000402}", api + "{\"model\":\"FA09\"}");
		// Each entry maps a number to a semicolon-separated string that starts with the id and the
		// name.
		assertTrue(out.contains("{\"INV\":\"7000000401;投资明细\",\"LOAN\":\"7000000402;借款明细\"}"), out);
		assertTrue(out.contains("\"AMOUNT\":\"7000000452;投资金额;2\""), out);
		assertTrue(out.contains("{\"LENDER\":\"7000000454;借款方;1\"}"), out);
		assertTrue(out.contains("\"errorCode\":\"000001\",\"message\":\"the model FA09 is not exsit.\""), out);
	}

	@Test
	void extensionDataIsGroupedAndTakenInTheCurrenciesOfTheOrgs() throws Exception {
		// asc "0" sorts descending, so grouped by entity, 640 comes before 120.
		String out = run(EXTDATA + "{\"modelnumber\":\"FA01\",\"extnumber\":\"INV\",\"filed\":\"E,INVESTEE,AMOUNT\",\"filter\":{\"Year\":[\"FY2024\"]},\"groupby\":\"E\",\"orderby\":\"AMOUNT\",\"asc\":\"0\"}");
		assertTrue(out.contains("\"data\":[{\"INVESTEE\":\"子公司C\",\"AMOUNT\":640.000000,\"Entity\":\"E02\",\"Entity_name\":\"香港公司\"},"
				+ "{\"INVESTEE\":\"子公司A\",\"AMOUNT\":120.000000"), out);
		// EC: each org's rows in its own currency (E02's EJE row in CNY is not)
		String ec = run(EXTDATA + "{\"modelnumber\":\"FA01\",\"extnumber\":\"INV\",\"filed\":\"E,C,AMOUNT\",\"filter\":{\"Entity\":[\"E01\",\"E02\"],\"Currency\":[\"EC\"],\"Year\":[\"FY2024\"],\"Process\":[\"IRpt\",\"EJE\"]}}");
		assertTrue(ec.contains("{\"AMOUNT\":20.000000,\"Entity\":\"E01\",\"Entity_name\":\"华东公司\",\"Currency\":\"EC\""), ec);
		assertTrue(ec.contains("{\"AMOUNT\":80.000000,\"Entity\":\"E02\",\"Entity_name\":\"香港公司\",\"Currency\":\"EC\""), ec);
		// 560 is E02's EJE row in CNY, which the EC filter must leave out.
		assertFalse(ec.contains("560"), ec);
		// Asking for PC instead returns that same 560 row for E02.
		assertTrue(run(EXTDATA + "{\"modelnumber\":\"FA01\",\"extnumber\":\"INV\",\"filed\":\"E,C,AMOUNT\",\"filter\":{\"Entity\":[\"E02\"],\"Currency\":[\"PC\"]}}")
				.contains("{\"AMOUNT\":560.000000,\"Entity\":\"E02\",\"Entity_name\":\"香港公司\",\"Currency\":\"PC\""));
		// An unknown entity member is reported by name and dimension instead of returning data.
		assertTrue(run(EXTDATA + "{\"modelnumber\":\"FA01\",\"extnumber\":\"INV\",\"filed\":\"E,AMOUNT\",\"filter\":{\"Entity\":[\"E09\"]}}")
				.contains("\"message\":\"E09 in Entity not exist\""));
	}

	@Test
	void extensionDataOfAModelWithAnotherShowNumberIsOrderedByAField() throws Exception {
		// The model is given the show number FA01S so the request can find it by that number; the
		// finally block restores FA01 because the other tests query by that value.
		DB.execute(DBRoute.basedata, "update t_bcm_model set fshownumber = 'FA01S' where fid = 7000000001");
		try {
			// asc "1" sorts ascending: 50 before 120.
			String out = run(EXTDATA + "{\"modelnumber\":\"FA01S\",\"extnumber\":\"INV\",\"filed\":\"E,INVESTEE,AMOUNT\",\"filter\":{\"Entity\":[\"E01\"],\"Year\":[\"FY2024\"]},\"orderby\":\"AMOUNT\",\"asc\":\"1\"}");
			assertTrue(out.contains("\"data\":[{\"INVESTEE\":\"联营公司B\",\"AMOUNT\":50.000000,\"Entity\":\"E01\",\"Entity_name\":\"华东公司\"},"
					+ "{\"INVESTEE\":\"子公司A\",\"AMOUNT\":120.000000"), out);
		} finally {
			DB.execute(DBRoute.basedata, "update t_bcm_model set fshownumber = 'FA01' where fid = 7000000001");
		}
	}

	@Test
	void dataSourceOnAnotherPlatformAnswersOnlyToItsLogin() throws Exception {
		// Results are printed after "= " and exceptions after "! "; data source 7000000701 answers
		// both calls, while 7000000702 fails with KDBizException.
		String service = "call kd.fi.bcm.business.disclosure.FIDMDimService().";
		String out = run(service + "getExtendsModel \"3\" 7000000701", service + "getExtendsFields \"3\" 7000000701 7000000401 \"0\"",
				service + "getExtendsFields \"3\" 7000000702 7000000401 \"1\"");
		assertTrue(out.contains("= [{\"p1\":\"INV\",\"p2\":\"投资明细\",\"p3\":\"7000000401\"},{\"p1\":\"LOAN\""), out);
		assertTrue(out.contains("= {\"AMOUNT\":\"投资金额\",\"RATIO\":\"持股比例\",\"INVESTEE\":\"被投资单位\"}"), out);
		assertTrue(out.contains("! KDBizException: 调用获取拓展维模型接口失败。"), out);
	}
}
