package kd.fi.bcm.business.allinone.service.csl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.msservice.param.ConvertParam;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;

/**
 * The cube work of the merge control's runs on one org of a model's scenario, year and period:
 * <ul>
 * <li>calculation: the model's enabled business rules run for the org in a currency, on its report
 * data (process IRpt when the model has it; the rule engine);</li>
 * <li>conversion: the org's data from its own currency into its parent's (the conversion
 * service);</li>
 * <li>consolidation: the data of the children merged into a group org (in the group's currency),
 * summed cell by cell (member by member of the other dimensions) into the group's cells of that
 * currency, which are replaced;</li>
 * <li>contribution: a child's data in its parent's currency copied into the contribution process
 * (CC) of the child;</li>
 * <li>the merge-control record of the org: the state of a step (calculatestatus or convertstatus)
 * and the run that set it.</li>
 * </ul>
 * The cube is read and written through the model's multidimensional database, one amount per cell
 * (FMONEY).
 */
public final class CslCalculator {

	/** The process member of an org's report data the rules of a calculation run on. */
	public static final String INPUT_PROCESS = "IRpt";

	/** The process member the contribution of an org to its parent is kept in. */
	public static final String CONTRIBUTION_PROCESS = "CC";

	private CslCalculator() {
	}

	/** The numbers of the model's dimensions, in their order. */
	public static List<String> dimensions(long modelId) {
		List<String> dims = new ArrayList<>();
		for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
				new QFBuilder("model", "=", modelId).toArray(), "dseq")) {
			dims.add(dim.getString("number"));
		}
		return dims;
	}

	/**
	 * The stored cells of the model whose members are the given ones (dimension to members; a
	 * dimension not given is any member): the members of each cell by dimension (in the model's
	 * order) to its amount.
	 */
	public static Map<List<String>, BigDecimal> read(String modelNum, List<String> dims, Map<String, String[]> filters) {
		SQLBuilder sql = new SQLBuilder(modelNum);
		sql.addSelectField(dims.toArray(new String[0]));
		filters.forEach(sql::addFilter);
		MDResultSet rs = OlapServiceHelper.queryData(sql);
		Map<List<String>, BigDecimal> cells = new LinkedHashMap<>();
		for (Row row : rs.getRows()) {
			// Rows without an amount are not cells.
			Object value = row.get(SQLBuilder.MONEY);
			if (value == null) {
				continue;
			}
			List<String> key = new ArrayList<>(dims.size());
			for (String dim : dims) {
				key.add(row.getString(dim));
			}
			// Rows with the same members are summed; for example, rows of 10 and 5 give 15. Keys
			// compare as lists, by content.
			cells.merge(key, new BigDecimal(value.toString()), BigDecimal::add);
		}
		return cells;
	}

	/** Writes the cells (members in the dimensions' order; a null amount clears the cell). */
	public static void write(String modelNum, List<String> dims, Map<List<String>, BigDecimal> cells) {
		// An empty map makes no save call.
		if (cells.isEmpty()) {
			return;
		}
		String[] dimKeys = dims.toArray(new String[0]);
		SaveCommandInfo info = new SaveCommandInfo();
		info.setDimensions(dimKeys);
		info.setMeasures(SQLBuilder.MONEY);
		CellSet set = new CellSet(dimKeys, new String[] { SQLBuilder.MONEY });
		cells.forEach((key, value) -> set.set(key.toArray(new String[0]), SQLBuilder.MONEY, value));
		OlapServiceHelper.saveData(info, set, modelNum, false);
	}

	/** The filters of an org's data of the context in a currency. */
	public static Map<String, String[]> orgFilters(ExecuteContext ctx, String orgNumber, String currency) {
		Map<String, String[]> filters = new LinkedHashMap<>();
		filters.put(PresetConstant.ENTITY_DIM, new String[] { orgNumber });
		filters.put(PresetConstant.FY_DIM, new String[] { ctx.getFy().getNumber() });
		filters.put(PresetConstant.PERIOD_DIM, new String[] { ctx.getPeriod().getNumber() });
		filters.put(PresetConstant.SCENE_DIM, new String[] { ctx.getScenario().getNumber() });
		filters.put(PresetConstant.CURRENCY_DIM, new String[] { currency });
		return filters;
	}

	/**
	 * Runs the model's enabled business rules (not its script libraries, in the order of their
	 * numbers) for the org's data of the context in the currency; a rule that fails is refused
	 * with the engine's message.
	 */
	public static void calculate(ExecuteContext ctx, long orgId, String orgNumber, String currency) {
		long modelId = ctx.getModel().getId();
		String modelNum = ctx.getModel().getNumber();
		List<Pair<Long, String>> rules = new ArrayList<>();
		for (DynamicObject rule : QueryServiceHelper.query("bcm_bizruleentity", "id,content",
				new QFBuilder("model", "=", modelId).add("iscommon", "=", "0").add("status", "=", "1").toArray(),
				"number")) {
			rules.add(Pair.onePair(rule.getLong("id"), rule.getString("content")));
		}
		// With no enabled rule or no currency, nothing runs.
		if (rules.isEmpty() || currency == null) {
			return;
		}
		IDNumberTreeNode cur = MemberReader.findCurrencyMemberByNum(modelNum, currency);
		BizRuleExecParam param = new BizRuleExecParam(modelNum);
		param.addCommonParamPair(PresetConstant.ENTITY_DIM, orgId, orgNumber);
		param.addCommonParamPair(PresetConstant.FY_DIM, ctx.getFy().getId(), ctx.getFy().getNumber());
		param.addCommonParamPair(PresetConstant.PERIOD_DIM, ctx.getPeriod().getId(), ctx.getPeriod().getNumber());
		param.addCommonParamPair(PresetConstant.SCENE_DIM, ctx.getScenario().getId(), ctx.getScenario().getNumber());
		param.addCommonParamPair(PresetConstant.CURRENCY_DIM, cur.getId(), currency);
		IDNumberTreeNode input = MemberReader.findProcessMemberByNum(modelNum, INPUT_PROCESS);
		// The process is fixed to IRpt only when the model has that member (id > 0). Otherwise the
		// rules run without a process in their scope.
		if (input.getId() > 0) {
			param.addCommonParamPair(PresetConstant.PROCESS_DIM, input.getId(), INPUT_PROCESS);
		}
		rules.forEach(param::addBizRuleList);
		List<BizRuleExecParam> params = new ArrayList<>(1);
		params.add(param);
		Map<Long, String> errors = RuleExecuteServiceHelper.excuteScript4ReportParams(modelNum, params,
				ApplicationTypeEnum.CM, true);
		// All the engine's messages are joined into one refusal.
		if (errors != null && !errors.isEmpty()) {
			throw new KDBizException(String.format(ResManager.loadKDString("组织%1$s的计算失败：%2$s", "CslCalculator_0",
					"fi-bcm-business"), orgNumber, String.join("; ", errors.values())));
		}
	}

	/**
	 * Consolidates the children (numbers) into the group org in the currency: the group's cells of
	 * the currency become the sums of the children's cells of that currency, member by member of
	 * the other dimensions (the contribution process left out); the group's cells no child has any
	 * more are cleared. The number of cells written.
	 */
	public static int consolidate(ExecuteContext ctx, String groupNumber, Set<String> children, String currency) {
		String modelNum = ctx.getModel().getNumber();
		List<String> dims = dimensions(ctx.getModel().getId());
		// The model must have the entity dimension. At its position, a child's number is replaced
		// by the group's.
		int entity = dims.indexOf(PresetConstant.ENTITY_DIM);
		int process = dims.indexOf(PresetConstant.PROCESS_DIM);
		Map<List<String>, BigDecimal> sums = new LinkedHashMap<>();
		if (!children.isEmpty()) {
			Map<String, String[]> filters = orgFilters(ctx, groupNumber, currency);
			// The entity filter becomes the children; the year, period, scenario and currency stay
			// those of the group.
			filters.put(PresetConstant.ENTITY_DIM, children.toArray(new String[0]));
			read(modelNum, dims, filters).forEach((key, value) -> {
				// Children's contribution cells are never summed into the group.
				if (process >= 0 && CONTRIBUTION_PROCESS.equals(key.get(process))) {
					return;
				}
				List<String> target = new ArrayList<>(key);
				// For example, a cell of child C1 with 10 and the same cell of C2 with 5 give 15
				// in the group's cell.
				target.set(entity, groupNumber);
				sums.merge(target, value, BigDecimal::add);
			});
		}
		Map<List<String>, BigDecimal> writes = new HashMap<>();
		// The group's current cells that no sum covers are cleared, so amounts from children no
		// longer merged go away. The group's own CC cells are kept.
		read(modelNum, dims, orgFilters(ctx, groupNumber, currency)).forEach((key, value) -> {
			if (!sums.containsKey(key) && (process < 0 || !CONTRIBUTION_PROCESS.equals(key.get(process)))) {
				writes.put(key, null);
			}
		});
		writes.putAll(sums);
		write(modelNum, dims, writes);
		// The count covers written sums, not cleared cells.
		return sums.size();
	}

	/**
	 * Copies the child's data in the currency (its parent's; the contribution process left out)
	 * into the contribution process (CC) of the child, replacing what it held. The number of cells
	 * written; the model needs the process member CC.
	 */
	public static int contribute(ExecuteContext ctx, String childNumber, String currency) {
		String modelNum = ctx.getModel().getNumber();
		List<String> dims = dimensions(ctx.getModel().getId());
		int process = dims.indexOf(PresetConstant.PROCESS_DIM);
		// The model needs both the process dimension and the CC member.
		if (process < 0 || MemberReader.findProcessMemberByNum(modelNum, CONTRIBUTION_PROCESS).getId() <= 0) {
			throw new KDBizException(String.format(ResManager.loadKDString("体系%s没有贡献过程成员CC。", "CslCalculator_1",
					"fi-bcm-business"), modelNum));
		}
		Map<List<String>, BigDecimal> writes = new HashMap<>();
		Map<List<String>, BigDecimal> sums = new HashMap<>();
		read(modelNum, dims, orgFilters(ctx, childNumber, currency)).forEach((key, value) -> {
			// The child's current CC cells are marked for clearing. Those that get a new sum are
			// overwritten below.
			if (CONTRIBUTION_PROCESS.equals(key.get(process))) {
				writes.put(key, null);
			} else {
				List<String> target = new ArrayList<>(key);
				// Every process member collapses into CC, so cells differing only in process add
				// up; for example, 10 and 4 give 14 in CC.
				target.set(process, CONTRIBUTION_PROCESS);
				sums.merge(target, value, BigDecimal::add);
			}
		});
		// The sums go in after the clears, so a new CC amount wins over the clear of the same
		// cell.
		writes.putAll(sums);
		write(modelNum, dims, writes);
		return sums.size();
	}

	/**
	 * Converts the org's data of the context from its own currency into its parent's through the
	 * application's conversion service; nothing when the parent keeps the same currency or there is
	 * none. A conversion that fails is refused with the service's messages.
	 */
	public static void convert(ExecuteContext ctx, long orgId, String orgNumber, String ec, String pc) {
		// Nothing is converted when either currency is missing or both are the same.
		if (pc == null || ec == null || pc.equals(ec)) {
			return;
		}
		String modelNum = ctx.getModel().getNumber();
		// The target is the parent's currency. The org's own currency is fixed in the scope below
		// as the source.
		ConvertParam param = new ConvertParam(null, Pair.onePair(MemberReader.findCurrencyMemberByNum(modelNum, pc).getId(), pc),
				Pair.onePair(ctx.getModel().getId(), modelNum));
		param.addFixScope(PresetConstant.ENTITY_DIM, orgNumber, orgId);
		param.addFixScope(PresetConstant.SCENE_DIM, ctx.getScenario().getNumber(), ctx.getScenario().getId());
		param.addFixScope(PresetConstant.FY_DIM, ctx.getFy().getNumber(), ctx.getFy().getId());
		param.addFixScope(PresetConstant.PERIOD_DIM, ctx.getPeriod().getNumber(), ctx.getPeriod().getId());
		param.addFixScope(PresetConstant.CURRENCY_DIM, ec, MemberReader.findCurrencyMemberByNum(modelNum, ec).getId());
		List<String> errors = MsServiceHelper.invokeConvertService(param);
		if (!errors.isEmpty()) {
			throw new KDBizException(String.join("; ", errors));
		}
	}

	/**
	 * Records a step's state (calculatestatus or convertstatus: a McStatus.Calculate code) and the
	 * run (progress record) in the org's own merge-control record.
	 */
	public static void updateStatus(ExecuteContext ctx, long orgId, String field, String status) {
		MergeData data = MergeStatusService.getInstance().getOrInitMcData(ctx.getModel().getId(),
				ctx.getScenario().getId(), ctx.getFy().getId(), ctx.getPeriod().getId(), orgId);
		DynamicObject row = data.getEcData();
		row.set(field, status);
		row.set("progressid", ctx.getProgressId());
		// The begin time is set only by the first step recorded. The end time moves with every
		// step.
		if (row.getDate("begintime") == null) {
			row.set("begintime", new Date());
		}
		row.set("endtime", new Date());
		row.set("modifier_id", ctx.getUserId());
		row.set("modifytime", new Date());
		SaveServiceHelper.save(new DynamicObject[] { row });
	}
}
