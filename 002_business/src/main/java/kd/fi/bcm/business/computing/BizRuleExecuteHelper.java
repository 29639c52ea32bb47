package kd.fi.bcm.business.computing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;

/**
 * Runs a model's business rules for orgs and processes, as a rule run started without a report
 * (a scheduled run does).
 */
public class BizRuleExecuteHelper {

	private BizRuleExecuteHelper() {
	}

	/**
	 * Runs the model's enabled rules (not its script libraries, in the order of their numbers) in the
	 * model's cube once for each org and process, in the scenario, year and period and in the org's
	 * own currency. Fails with the message of every rule that failed and of every org without a
	 * currency; the rules of the other orgs have run by then.
	 */
	public static void executeBizRule(Long modelId, List<Long> entityIds, Long scenarioId, Long yearId, Long periodId,
			List<Long> processIds) {
		String modelNum = MemberReader.findModelNumberById(modelId);
		// The rules are read once, before the loops, and the same list goes into the parameter of
		// every org and process.
		DynamicObjectCollection rules = QueryServiceHelper.query("bcm_bizruleentity", "id,content",
				new QFilter[]{new QFilter("model", "=", modelId), new QFilter("iscommon", "=", "0"), new QFilter("status", "=", "1")},
				"number");
		List<String> errors = new ArrayList<>();
		List<BizRuleExecParam> params = new ArrayList<>();
		for (Long entityId : entityIds) {
			IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, entityId);
			String currency = org.getCurrency();
			// An org with no currency number and an org whose number has no member in the model's
			// currency tree are treated alike: both count as having no currency.
			DynamicObject currencyMember = currency == null ? null : QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number",
					new QFilter("model", "=", modelId).and("number", "=", currency).toArray());
			if (currencyMember == null) {
				errors.add(String.format(ResManager.loadKDString("组织%s没有本位币。", "BizRuleExecuteHelper_0", "fi-bcm-business"),
						org.getNumber()));
				// This org's processes are skipped, but the other orgs still run. The error is
				// thrown only after every run has finished.
				continue;
			}
			for (Long processId : processIds) {
				BizRuleExecParam p = new BizRuleExecParam(modelNum);
				p.addCommonParamPair("Entity", entityId, org.getNumber());
				p.addCommonParamPair("Year", yearId, MemberReader.findFyMemberById(modelNum, yearId).getNumber());
				p.addCommonParamPair("Period", periodId, MemberReader.findPeriodMemberById(modelNum, periodId).getNumber());
				p.addCommonParamPair("Scenario", scenarioId, MemberReader.findScenaMemberById(modelNum, scenarioId).getNumber());
				p.addCommonParamPair("Currency", currencyMember.getLong("id"), currencyMember.getString("number"));
				p.addCommonParamPair("Process", processId,
						MemberReader.findMemberById(modelId, "bcm_processmembertree", processId).getNumber());
				// Every parameter carries the whole rule list, so each org and process pair runs
				// all the rules in number order.
				for (DynamicObject rule : rules) {
					p.addBizRuleList(Pair.onePair(rule.getLong("id"), rule.getString("content")));
				}
				params.add(p);
			}
		}
		// Without parameters (no orgs, no processes, or no org with a currency), the rule service
		// is not called, but collected errors are still thrown.
		if (!params.isEmpty()) {
			Map<Long, String> failed = RuleExecuteServiceHelper.excuteScript4ReportParams(modelNum, params, ApplicationTypeEnum.CM, true);
			// Only the map's values are kept, as messages; its keys are dropped.
			errors.addAll(failed.values());
		}
		if (!errors.isEmpty()) {
			// One message per line: orgs without a currency first, then the failed rules.
			throw new KDBizException(String.join("\n", errors));
		}
	}
}
