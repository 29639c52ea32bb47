package kd.fi.bcm.business.allinone.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;

/**
 * Runs the business rules of a run's org (its context: model, org, scenario, year, period) for
 * processes: the model's enabled rules (not script libraries) allotted to each process
 * (bcm_bizrulealloprocess: the process member, or -1 for every process), in their order of the
 * process (execsort, then number), on the org's data of the process in a currency.
 */
public class BizRuleExecuteService {

	private final ExecuteContext ctx;

	public BizRuleExecuteService(ExecuteContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * Runs the rules of each process (by number, in the order given) in the currency (a member
	 * number of the Currency dimension); a process of no rules is passed over. A process or
	 * currency the model lacks, or a rule that fails, is refused with the engine's message.
	 */
	public void executeRule(List<String> processes, String currency) {
		String modelNum = ctx.getModel().getNumber();
		long modelId = ctx.getModel().getId();
		IDNumberTreeNode cur = MemberReader.findCurrencyMemberByNum(modelNum, currency);
		// A null currency is refused with the same message as an unknown one.
		if (currency == null || cur == IDNumberTreeNode.NotFoundTreeNode) {
			throw new KDBizException(String.format(ResManager.loadKDString("币别%s不存在。", "BizRuleExecuteService_0",
					"fi-bcm-business", new Object[0]), currency));
		}
		// Rule id to message, in the order of failure. A rule failing in two processes keeps the
		// later message.
		Map<Long, String> errors = new LinkedHashMap<>();
		for (String process : processes) {
			IDNumberTreeNode proc = MemberReader.findProcessMemberByNum(modelNum, process);
			// Refused at this process: the rules of the processes before it have already run.
			if (proc == IDNumberTreeNode.NotFoundTreeNode) {
				throw new KDBizException(String.format(ResManager.loadKDString("过程%s不存在。", "BizRuleExecuteService_1",
						"fi-bcm-business", new Object[0]), process));
			}
			List<Pair<Long, String>> rules = rules(modelId, proc.getId());
			if (rules.isEmpty()) {
				continue;
			}
			BizRuleExecParam param = new BizRuleExecParam(modelNum);
			param.addCommonParamPair(PresetConstant.ENTITY_DIM, ctx.getOrg().getId(), ctx.getOrg().getNumber());
			param.addCommonParamPair(PresetConstant.FY_DIM, ctx.getFy().getId(), ctx.getFy().getNumber());
			param.addCommonParamPair(PresetConstant.PERIOD_DIM, ctx.getPeriod().getId(), ctx.getPeriod().getNumber());
			param.addCommonParamPair(PresetConstant.SCENE_DIM, ctx.getScenario().getId(), ctx.getScenario().getNumber());
			param.addCommonParamPair(PresetConstant.CURRENCY_DIM, cur.getId(), currency);
			param.addCommonParamPair(PresetConstant.PROCESS_DIM, proc.getId(), process);
			rules.forEach(param::addBizRuleList);
			// One parameter set per process, so each process's rules run in their own call.
			List<BizRuleExecParam> params = new ArrayList<>(1);
			params.add(param);
			Map<Long, String> failed = RuleExecuteServiceHelper.excuteScript4ReportParams(modelNum, params, ApplicationTypeEnum.CM, true);
			if (failed != null) {
				errors.putAll(failed);
			}
		}
		// Thrown only after every process has run, so a failed rule does not stop the later
		// processes.
		if (!errors.isEmpty()) {
			throw new KDBizException(String.format(ResManager.loadKDString("组织%1$s的业务规则执行失败：%2$s", "BizRuleExecuteService_2",
					"fi-bcm-business", new Object[0]), ctx.getOrg().getNumber(), String.join("; ", errors.values())));
		}
	}

	/** The enabled rules allotted to the process (or to every process), in their order. */
	private static List<Pair<Long, String>> rules(long modelId, long processId) {
		Map<Long, Integer> sort = new HashMap<>();
		for (DynamicObject allot : QueryServiceHelper.query("bcm_bizrulealloprocess", "bizrule,member,execsort",
				new QFBuilder("model", "=", modelId).add("member", "in", new Long[] { processId, -1L }).toArray())) {
			// A rule allotted both to this process and to every process takes the smaller order.
			// For example, 3 and 1 give 1.
			sort.merge(allot.getLong("bizrule"), allot.getInt("execsort"), Math::min);
		}
		List<Object[]> found = new ArrayList<>();
		// Without allotments the rule table is not queried.
		if (!sort.isEmpty()) {
			// "iscommon" = "0" leaves out script libraries and "status" = "1" keeps enabled rules.
			// Allotted rules that are disabled or deleted drop out here.
			for (DynamicObject rule : QueryServiceHelper.query("bcm_bizruleentity", "id,number,content",
					new QFBuilder("model", "=", modelId).add("iscommon", "=", "0").add("status", "=", "1")
							.add("id", "in", new ArrayList<>(sort.keySet())).toArray(), "number")) {
				found.add(new Object[] { sort.get(rule.getLong("id")), rule.getLong("id"), rule.getString("content") });
			}
		}
		// The list sort is stable, so rules of equal order keep the number order of the query.
		found.sort((a, b) -> Integer.compare((Integer) a[0], (Integer) b[0]));
		List<Pair<Long, String>> rules = new ArrayList<>();
		for (Object[] f : found) {
			rules.add(Pair.onePair((Long) f[1], (String) f[2]));
		}
		return rules;
	}
}
