package kd.fi.bcm.task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.DispatchStrategyEnum;

/**
 * The scheduled task that runs an intelligent-schedule plan (bcm_dspplanentity, parameter
 * "planId"): its steps (entry "operationentry") in the order of their sequence numbers, each by the
 * operator of its operation type (1 rule computation, 2 period open/close, 3 merge flow, 4
 * shareholding calculation), a step running only as the plan's strategy allows after the step
 * before. It feeds back each step's status and warnings.
 */
public class IntelligentScheduleTask extends AbstractTask {

	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	/**
	 * Maps the operation type code to an operator class name in Operator's package.
	 */
	private static final Map<String, String> OPERATORS = new HashMap<>(8);

	static {
		OPERATORS.put("1", "RuleComputeOperator");
		OPERATORS.put("2", "PeriodManageOperator");
		OPERATORS.put("3", "MergeFlowOperator");
		OPERATORS.put("4", "ShareHoldingCalcOprator");
	}

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) {
		Object planId = params.get("planId");
		// The plan id is parsed from its text. Non-numeric text throws NumberFormatException.
		DynamicObject plan = planId == null ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(planId.toString()), "bcm_dspplanentity");
		if (plan == null) {
			throw new KDBizException(ResManager.loadKDString("调度方案不存在。", "IntelligentSchedulePlan_0", FI_BCM_FORMPLUGIN));
		}
		DispatchStrategyEnum strategy = DispatchStrategyEnum.getByCode(plan.getString("strategy"));
		List<DynamicObject> steps = new ArrayList<>(plan.getDynamicObjectCollection("operationentry"));
		// Steps run in seq order. The counter below is the 1-based position, not the entry's seq.
		steps.sort(Comparator.comparingInt(s -> s.getInt("seq")));
		List<Map<String, Object>> results = new ArrayList<>(steps.size());
		// Starts true so the first step is never held back by an earlier failure.
		boolean preStatus = true;
		int seq = 0;
		for (DynamicObject step : steps) {
			seq++;
			// An unknown or unavailable type throws and ends the whole task. Later steps do not
			// run and no custom data is fed back.
			Operator operator = newOperator(step.getString("operationtype"));
			// A new operator per step keeps each step's warnings to itself.
			operator.initParams(plan);
			String status;
			// A skipped step leaves preStatus as it was, so the next step is judged by the last
			// step that ran.
			if (!operator.checkOperationStatus(strategy, preStatus, seq)) {
				status = ResManager.loadKDString("未执行", "IntelligentSchedulePlan_1", FI_BCM_FORMPLUGIN);
			} else {
				try {
					preStatus = operator.doOperation(step, params);
				} catch (RuntimeException e) {
					preStatus = false;
					operator.getWarningMsg().add(e.getMessage() == null ? e.toString() : e.getMessage());
				}
				status = preStatus ? ResManager.loadKDString("成功", "IntelligentSchedulePlan_2", FI_BCM_FORMPLUGIN)
						: ResManager.loadKDString("失败", "IntelligentSchedulePlan_3", FI_BCM_FORMPLUGIN);
			}
			Map<String, Object> result = new LinkedHashMap<>();
			result.put("seq", seq);
			result.put("operation", step.getString("operationname"));
			result.put("status", status);
			// The TreeSet drops duplicate warnings and sorts them. A null warning would throw
			// here.
			result.put("warnings", new ArrayList<>(new TreeSet<>(operator.getWarningMsg())));
			results.add(result);
			// Progress uses integer division. For 3 steps it is 33, 66, then 100. With no steps
			// the loop never runs, so no division by zero.
			feedbackProgress(seq * 100 / steps.size(), step.getString("operationname") + " " + status, null);
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("plan", plan.getString("number"));
		data.put("steps", results);
		feedbackCustomdata(data);
	}

	/**
	 * The operator of the operation type, by its class name in this package (the merge-flow operator
	 * joins the build with the merge-control services it calls).
	 */
	private static Operator newOperator(String operationType) {
		String name = OPERATORS.get(operationType);
		if (name == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("不支持的执行操作类型：%s",
					"IntelligentSchedulePlan_4", FI_BCM_FORMPLUGIN), operationType));
		}
		try {
			// The class is loaded by name. A missing class or constructor becomes the "not
			// available" error.
			return (Operator) Class.forName(Operator.class.getPackage().getName() + "." + name).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new KDBizException(String.format(ResManager.loadKDString("执行操作类型%s暂不可用。",
					"IntelligentSchedulePlan_5", FI_BCM_FORMPLUGIN), operationType));
		}
	}
}
