package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.chkcheck.model.ChkStatusBuilder;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ComputingEngine;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;

/**
 * Services of the formulas of checks and business rules.
 */
public class ChkCheckServiceHelper {

	private ChkCheckServiceHelper() {
	}

	/**
	 * The pattern takes CJK ideographs, CJK symbols and punctuation, full-width forms, curly
	 * quotes, the ellipsis and the em dash.
	 */
	private static final Pattern CHINESE = Pattern
			.compile("[\\u4e00-\\u9fa5\\u3000-\\u303f\\uff00-\\uffef\\u2018\\u2019\\u201c\\u201d\\u2026\\u2014]");
	/**
	 * The pattern allows an optional sign, digits, and an optional fraction; "1.", ".5" and "1e3"
	 * are not numbers.
	 */
	private static final Pattern NUMBER = Pattern.compile("[+-]?\\d+(\\.\\d+)?");

	/**
	 * Whether the text holds a Chinese character or a Chinese (full-width) punctuation mark, such as
	 * "，" or "（", that a formula may not hold.
	 */
	public static boolean isChinese(String text) {
		return text != null && CHINESE.matcher(text).find();
	}

	/** Whether the text is a plain number (a formula may not be just one), e.g. "100" or "-2.5". */
	public static boolean isNumber(String text) {
		// The text is trimmed first, so " 12 " counts as a number.
		return text != null && NUMBER.matcher(text.trim()).matches();
	}

	/** The function calls of a formula, pooled by name; a formula that does not parse is refused. */
	public static FormulaPoolManager getPoolMng(String formula) {
		try {
			// Only an IllegalArgumentException becomes the format message; any other exception
			// passes through unchanged.
			return new FormulaPoolManager(formula);
		} catch (IllegalArgumentException e) {
			throw new KDBizException(String.format(ResManager.loadKDString("公式格式错误：%s", "ChkCheckServiceHelper_0",
					"fi-bcm-business"), e.getMessage()));
		}
	}

	/**
	 * Runs the model's enabled check formulas (bcm_chkformulasetting: a script whose value is true
	 * when the check passes, run in the rule engine) on an org's data in a currency (the context is
	 * a CalContext: its org and currency; the properties "orgparent" the parent the org is checked
	 * under, "reporttype" the kind of run) and keeps one check report per formula
	 * (bcm_chkreport: passed or not), replacing the org's earlier reports of the formula in that
	 * currency under that parent. A formula that does not run counts as not passed. A run for a report
 * template (the property "tmpId") also keeps the template's check status of the org.
	 */
	public static void check(ICalContext ctx) {
		// A context of another class fails here with a ClassCastException.
		CalContext context = (CalContext) ctx;
		String modelNum = ctx.getCubeNumber();
		long modelId = ctx.getModelId();
		IDNumberTreeNode org = MemberReader.findEntityMemberByNum(modelNum, context.getOrg());
		IDNumberTreeNode currency = MemberReader.findCurrencyMemberByNum(modelNum, context.getCurrency());
		// Without the property the parent is 0, and 0 is both stored and used to pick the reports
		// to replace.
		long parentId = ctx.getProperty("orgparent") == null ? 0L : (Long) ctx.getProperty("orgparent");
		DynamicObjectCollection formulas = QueryServiceHelper.query("bcm_chkformulasetting", "id,number,formula,process,process.number",
				new QFilter[] { new QFilter("model", "=", modelId),
						new QFilter("status", "=", CHKFormulaStatusEnum.enable.getIndex()) }, "number");
		// With no enabled formula nothing is run, deleted or saved, so the earlier reports stay.
		if (formulas.isEmpty()) {
			return;
		}
		BizRuleExecParam param = new BizRuleExecParam(modelNum);
		// These are the script's context: org, year, period, scenario and currency, each as id and
		// number.
		param.addCommonParamPair(PresetConstant.ENTITY_DIM, org.getId(), org.getNumber());
		param.addCommonParamPair(PresetConstant.FY_DIM, ctx.getYearId(), MemberReader.findFyMemberById(modelNum, ctx.getYearId()).getNumber());
		param.addCommonParamPair(PresetConstant.PERIOD_DIM, ctx.getPeriodId(), MemberReader.findPeriodMemberById(modelNum, ctx.getPeriodId()).getNumber());
		param.addCommonParamPair(PresetConstant.SCENE_DIM, ctx.getScenarioId(), MemberReader.findScenaMemberById(modelNum, ctx.getScenarioId()).getNumber());
		param.addCommonParamPair(PresetConstant.CURRENCY_DIM, currency.getId(), currency.getNumber());
		OlapConnection conn = RuleExecuteServiceHelper.getOlapConnection(modelNum);
		List<DynamicObject> reports = new ArrayList<>();
		Set<Long> formulaIds = new HashSet<>();
		Map<Long, Boolean> passes = new HashMap<>();
		try {
			IOutline outline = Outline.create(conn);
			ComputingEngine engine = new ComputingEngine(conn, outline);
			for (DynamicObject formula : formulas) {
				Map<String, Object> args = new HashMap<>();
				// Each formula gets its own ctx, built from the same parameters.
				args.put("ctx", ComputingContext.create(conn, outline, param.getCommonParam()));
				args.put("outline", outline);
				boolean pass;
				try {
					Object value = engine.execute(formula.getString("formula"), args);
					// The check passes on Boolean true or a value whose text is "true"; null,
					// false and anything else fail.
					pass = Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value));
				} catch (RuntimeException e) {
					pass = false;
				}
				DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_chkreport");
				report.set("model_id", modelId);
				report.set("scenario_id", ctx.getScenarioId());
				report.set("year_id", ctx.getYearId());
				report.set("period_id", ctx.getPeriodId());
				report.set("org_id", org.getId());
				report.set("currency_id", currency.getId());
				report.set("process_id", formula.getLong("process"));
				report.set("orgparent_id", parentId);
				report.set("chkformula_id", formula.getLong("id"));
				report.set("chkresulttype", String.valueOf((pass ? ChkResultTypeEnum.PASS : ChkResultTypeEnum.UNPASS).getIndex()));
				Object type = ctx.getProperty("reporttype");
				report.set("reporttype", type == null ? "" : type.toString());
				report.set("checktime", new java.util.Date());
				reports.add(report);
				formulaIds.add(formula.getLong("id"));
				passes.put(formula.getLong("id"), pass);
			}
		} finally {
			// The connection is closed even when the loop fails; nothing is then deleted or saved.
			conn.Close();
		}
		// Deleting after the runs means a failed run leaves the old reports. Only the reports of
		// the formulas just run are replaced; those of other formulas stay.
		DeleteServiceHelper.delete("bcm_chkreport", new QFilter[] { new QFilter("model", "=", modelId),
				new QFilter("scenario", "=", ctx.getScenarioId()), new QFilter("year", "=", ctx.getYearId()),
				new QFilter("period", "=", ctx.getPeriodId()), new QFilter("org", "=", org.getId()),
				new QFilter("currency", "=", currency.getId()), new QFilter("orgparent", "=", parentId),
				new QFilter("chkformula", "in", formulaIds) });
		// Saved after the delete, so the new reports take the place of the old ones.
		SaveServiceHelper.save(reports.toArray(new DynamicObject[0]));
		if (ctx.getProperty("tmpId") != null) {
			saveTemplateStatus(context, org, formulas, passes);
		}
	}

	/**
	 * Keeps the check status of the report template the run is for (the property "tmpId"): each
	 * formula's result collected under its process, the template's status of the org resynchronized
	 * from its check reports (ChkStatusBuilder).
	 */
	private static void saveTemplateStatus(CalContext ctx, IDNumberTreeNode org, DynamicObjectCollection formulas,
			Map<Long, Boolean> passes) {
		String modelNum = ctx.getCubeNumber();
		// The parent is null for a root org.
		IDNumberTreeNode parent = org.getParent();
		Map<Long, List<String>> reportProcess = new HashMap<>();
		List<Long> processIds = new ArrayList<>();
		for (DynamicObject formula : formulas) {
			reportProcess.computeIfAbsent(formula.getLong("id"), k -> new ArrayList<>()).add(formula.getString("process.number"));
			processIds.add(formula.getLong("process"));
		}
		ctx.setProperty("report_process", reportProcess);
		ctx.setProperty("processIds", processIds);
		ctx.setProperty("modelId", ctx.getModelId());
		ctx.setProperty("orgId", org.getId());
		ctx.setProperty("scenarioId", ctx.getScenarioId());
		ctx.setProperty("yearId", ctx.getYearId());
		ctx.setProperty("periodId", ctx.getPeriodId());
		ctx.setProperty("ecCurrency", org.getCurrency());
		// The parent's currency is used when it has one, otherwise the org's.
		ctx.setProperty("pcCurrency", parent == null || parent.getCurrency() == null ? org.getCurrency() : parent.getCurrency());
		Object scheme = org.getProperty("cslscheme.id");
		// Without a scheme the id is 0.
		ctx.setProperty("cslSchemeId", scheme == null ? 0L : Long.valueOf(scheme.toString()));
		ChkStatusBuilder builder = new ChkStatusBuilder(ctx);
		for (DynamicObject formula : formulas) {
			// Every formula got an entry in passes during check(), so this never gives null.
			builder.collectStatus(formula.getLong("id"), formula.getString("process.number"), passes.get(formula.getLong("id")));
		}
		builder.save(true);
	}
}
