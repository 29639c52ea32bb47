package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The periods a scenario of a model applies to: the periods its member keeps (sceneperiod).
 */
public class ScenePeriodServiceHelper {

	private ScenePeriodServiceHelper() {
	}

	/**
	 * The ids of the periods of each of the model's scenarios with the numbers, by scenario number;
	 * a scenario that keeps no period has an empty list.
	 */
	public static Map<String, List<Long>> getScenePeriodByModel(Long modelId, List<String> sceneNumbers) {
		Map<String, List<Long>> periods = new HashMap<>();
		// The multi-valued sceneperiod field gives one row per scenario and period.
		for (DynamicObject row : QueryServiceHelper.query("bcm_scenemembertree", "number,sceneperiod.fbasedataid",
				new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", sceneNumbers)})) {
			// The list is made before the period check, so a scenario with no period still gets an
			// empty list. A requested number with no row is absent from the map.
			List<Long> ids = periods.computeIfAbsent(row.getString("number"), k -> new ArrayList<>());
			long period = row.getLong("sceneperiod.fbasedataid");
			// 0 means the row carries no period, and the contains check drops repeats.
			if (period != 0L && !ids.contains(period)) {
				ids.add(period);
			}
		}
		return periods;
	}
}
