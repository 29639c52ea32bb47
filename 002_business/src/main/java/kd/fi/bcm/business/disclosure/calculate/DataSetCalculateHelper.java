package kd.fi.bcm.business.disclosure.calculate;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;

/**
 * The calculation of multi-value datasets: the single-value datasets their calculation formulas
 * need.
 */
public class DataSetCalculateHelper {

	/**
	 * The single-value datasets (type 1) of the financial data model that a calculation expression
	 * names (by their numbers), id to number.
	 */
	public Map<Long, String> getExpressionNeeds(String expression, Long discModelId, CalculateService service) {
		Map<Long, String> needs = new LinkedHashMap<>();
		Set<String> names = service.getVariables(expression);
		// An expression that names no variable gets an empty map without a query.
		if (names.isEmpty()) {
			return needs;
		}
		// Only type 1 datasets of this model count, so names without one are left out; ordering by
		// number gives the map that order.
		for (DynamicObject ds : QueryServiceHelper.query("fidm_dataset", "id,number", new QFilter[] {
				new QFilter("discmodel", "=", discModelId), new QFilter("number", "in", names),
				new QFilter("type", "=", "1") }, "number")) {
			needs.put(ds.getLong("id"), ds.getString("number"));
		}
		return needs;
	}
}
