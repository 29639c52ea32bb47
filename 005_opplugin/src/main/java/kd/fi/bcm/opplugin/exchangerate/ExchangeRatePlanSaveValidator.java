package kd.fi.bcm.opplugin.exchangerate;

import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Checks a rate plan before ExchangeRatePlanSaveOp saves it: it needs a number (letters, digits
 * and "_") and a name, its model and dimension, and shared scenarios when it shares them. Its
 * number names its org node of the Entity dimension: a new plan needs a number no org of the
 * model has (ignoring case); a number of an org node that is no rate plan is refused.
 */
public class ExchangeRatePlanSaveValidator extends AbstractValidator {

	private static final String MODULE = "fi-bcm-opplugin";
	/**
	 * matches() takes the whole string: "RATE_01" passes, "RATE-01" and "RATE 01" do not.
	 */
	private static final Pattern NUMBER = Pattern.compile("[A-Za-z0-9_]+");

	@Override
	public void validate() {
		for (ExtendedDataEntity entity : getDataEntities()) {
			String message = check(entity.getDataEntity());
			if (StringUtils.isNotEmpty(message)) {
				addErrorMessage(entity, message);
			}
		}
	}

	private String check(DynamicObject plan) {
		// Trimmed before any check, so " R1 " is checked as "R1".
		String number = plan.getString("number") == null ? "" : plan.getString("number").trim();
		if (number.isEmpty()) {
			return ResManager.loadKDString("编码不能为空。", "ExchangeRatePlanSaveValidator_0", MODULE);
		}
		if (!NUMBER.matcher(number).matches()) {
			return ResManager.loadKDString("汇率方案编码只能包含字母、数字和下划线。", "ExchangeRatePlanSaveValidator_1", MODULE);
		}
		String name = plan.getString("name");
		if (name == null || name.trim().isEmpty()) {
			return ResManager.loadKDString("名称不能为空。", "ExchangeRatePlanSaveValidator_2", MODULE);
		}
		DynamicObject model = plan.getDynamicObject("model");
		DynamicObject dimension = plan.getDynamicObject("dimension");
		if (model == null || dimension == null) {
			return ResManager.loadKDString("汇率方案缺少所属体系或维度。", "ExchangeRatePlanSaveValidator_3", MODULE);
		}
		// Shared scenarios are required only when issharescene is set.
		if (plan.getBoolean("issharescene") && plan.getDynamicObjectCollection("mulscene").isEmpty()) {
			return ResManager.loadKDString("请选择共享情景。", "ExchangeRatePlanSaveValidator_4", MODULE);
		}
		// An org node with exactly this number decides: a rate-plan node passes, any other node
		// refuses the number; either way the case-blind search below is skipped.
		DynamicObject same = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,isexchangerate",
				new QFilter[]{new QFilter("model", "=", model.getLong("id")), new QFilter("number", "=", number)});
		if (same != null) {
			return same.getBoolean("isexchangerate") ? ""
					: ResManager.loadKDString("编码已被组织使用。", "ExchangeRatePlanSaveValidator_5", MODULE);
		}
		// Reached only when no node has the exact number: a number differing only in case (r1
		// beside R1) is refused.
		for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "number",
				new QFilter[]{new QFilter("model", "=", model.getLong("id"))})) {
			if (number.equalsIgnoreCase(org.getString("number"))) {
				return ResManager.loadKDString("“编码”已存在。", "ExchangeRatePlanSaveValidator_6", MODULE);
			}
		}
		return "";
	}
}
