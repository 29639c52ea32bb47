/*
 * Covers the task catalog save (K2) and the template dimension and member setting confirms (K3) on
 * model RP through the command shell. One example SQL script is loaded once. The tests then issue
 * "op" commands that run an operation on an entity with field assignments, or "js" scripts, and
 * check the printed result or the task rows read back. Every test uses its own catalog number, so
 * the tests share the database without reading each other's rows.
 */
package kd.fi.bcm.opplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.shell.Shell;

/**
 * The task catalog save (K2) and the confirm of a template's dimension settings (K3) on the
 * example's model RP, as the shell runs them, and the rules they rest on.
 */
class TaskCatalogSaveTest {

	private static final String EXAMPLES = "../examples/";

	/**
	 * Runs once, before any test.
	 */
	@BeforeAll
	static void loadModel() throws Exception {
		run("sql " + EXAMPLES + "reports/model.sql");
	}

	/**
	 * A new Shell is made for each call, writes to memory with autoflush and returns all output as
	 * UTF-8 text.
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
	 * Renders each task of the catalog as number<parent number:task type and sorts the list, so
	 * the comparison does not depend on query order; the root has no parent and prints "null".
	 */
	private static List<String> tasks(String catalogNumber) {
		return QueryServiceHelper.query("bcm_taskconfig", "number,parent.number,tasktype",
				new QFilter("taskcatalog.number", "=", catalogNumber).toArray()).stream()
				.map(r -> r.getString("number") + "<" + r.getString("parent.number") + ":" + r.getInt("tasktype"))
				.sorted().collect(Collectors.toList());
	}

	/**
	 * The catalog must already exist; the result of queryOne is used without a check.
	 */
	private static long catalogId(String number) {
		DynamicObject c = QueryServiceHelper.queryOne("bcm_taskcatalog", "id", new QFilter("number", "=", number).toArray());
		return c.getLong("id");
	}

	@Test
	void newCatalogGetsItsRootTasks() throws Exception {
		// With issystaskexplain true, a new catalog gets root (type 0) plus rootparam (type 1) and
		// rootdiscribe (type 2) under it; with false it gets only root and rootparam.
		String out = run("op bcm_taskcatalog save new model=70001 number=T01 name=月报 issystaskexplain=true");
		assertTrue(out.contains("success=true"), out);
		assertEquals("[root<null:0, rootdiscribe<root:2, rootparam<root:1]", tasks("T01").toString());
		run("op bcm_taskcatalog save new model=70001 number=T02 name=季报 issystaskexplain=false");
		assertEquals("[root<null:0, rootparam<root:1]", tasks("T02").toString());
	}

	@Test
	void editRenamesRootAndSwitchesTheDescription() throws Exception {
		run("op bcm_taskcatalog save new model=70001 number=T03 name=年报 issystaskexplain=false");
		long id = catalogId("T03");
		// Saving by id edits the catalog: the new name is copied to the root task, and switching
		// the flag adds rootdiscribe here and removes it again below.
		run("op bcm_taskcatalog save " + id + " name=年度报告 issystaskexplain=true");
		assertEquals("[root<null:0, rootdiscribe<root:2, rootparam<root:1]", tasks("T03").toString());
		DynamicObject root = QueryServiceHelper.queryOne("bcm_taskconfig", "name",
				new QFilter("taskcatalog", "=", id).and("number", "=", "root").toArray());
		assertEquals("年度报告", root.getString("name"));
		run("op bcm_taskcatalog save " + id + " issystaskexplain=false");
		assertEquals("[root<null:0, rootparam<root:1]", tasks("T03").toString());
	}

	@Test
	void catalogNeedsModelNumberAndAFreeNumber() throws Exception {
		run("op bcm_taskcatalog save new model=70001 number=T04 name=周报");
		// The number check ignores case, so t04 clashes with T04 within the same model.
		String dup = run("op bcm_taskcatalog save new model=70001 number=t04 name=重复");
		assertTrue(dup.contains("编码t04已被本体系的其他任务管理使用。"), dup);
		// A missing number is refused; a missing model is refused, and the check below shows no
		// T05 row was written.
		assertTrue(run("op bcm_taskcatalog save new model=70001 name=无编码").contains("编码不能为空。"));
		assertTrue(run("op bcm_taskcatalog save new number=T05 name=无体系").contains("请选择体系。"));
		assertFalse(QueryServiceHelper.exists("bcm_taskcatalog", new QFilter("number", "=", "T05").toArray()));
	}

	/**
	 * Runs the given setting script, then dimsetting.js in the same shell, and returns the output
	 * of both.
	 */
	private static String confirm(String setting) throws Exception {
		return run("js " + EXAMPLES + "reports/" + setting + " setting", "js " + EXAMPLES + "reports/dimsetting.js");
	}

	@Test
	void dimSettingsConfirmChecksAreas() throws Exception {
		// A valid area prints its range and data start cell; the other three scripts hit the
		// reversed, outside-the-range and no-area rules.
		assertTrue(confirm("setting-ok.js").contains("success=true range=B2:E9 start=C3"));
		assertTrue(confirm("setting-reversed.js").contains("开始单元格须在结束单元格的左上方。"));
		assertTrue(confirm("setting-outside.js").contains("数据开始单元格须在区域范围内。"));
		assertTrue(confirm("setting-noarea.js").contains("行列维至少需设置一个范围区域!"));
	}

	@Test
	void dimSettingsConfirmNeedsEveryDimensionOfTheTemplatesModel() throws Exception {
		assertTrue(confirm("setting-nocurrency.js").contains("行列维设置中,还存在维度:[币种]未选择!"));
		// With two templates the confirm still fails when the currency dimension is not chosen.
		String two = confirm("setting-two-templates.js");
		assertTrue(two.contains("success=false") && two.contains("[币种]未选择!"), two);
	}

	@Test
	void memberSettingsConfirmNeedsFullRows() throws Exception {
		// Row 2 sets member1 but not member2, so the validator names row 2; adding member2 lets
		// the confirm succeed.
		String op = "op bcm_template_membsetting confirm new model=70001 template=77001 rowdimentry[1].member1=71002"
				+ " rowdimentry[1].member2=72002 rowdimentry[2].seq=2 rowdimentry[2].member1=71003";
		assertTrue(run(op).contains("(TemplateMembSettingValidator) 行维成员设置中第2行维度成员不能为空!"));
		assertTrue(run(op + " rowdimentry[2].member2=72003").contains("success=true"));
	}

	@Test
	void memberSettingsConfirmNeedsFullColumns() throws Exception {
		// Column 2 has member1 but not member2, so the whole column is refused; once member2 is
		// added the confirm succeeds and prints the coldimentry table.
		String op = "op bcm_template_membsetting confirm new model=70001 template=77001 rowdimentry[1].member1=71002"
				+ " rowdimentry[1].member2=72002 coldimentry[1].member1=75003 coldimentry[1].member2=76002"
				+ " coldimentry[2].seq=2 coldimentry[2].member1=75003";
		String refused = run(op);
		assertTrue(refused.contains("(TemplateMembSettingValidator) 列维成员设置中列上只要设置了一个维度成员,则该列上所有维度都需设置成员!"), refused);
		String saved = run(op + " coldimentry[2].member2=76003");
		assertTrue(saved.contains("success=true") && saved.contains("coldimentry: id | seq | member1 | member2"), saved);
	}
}
