package kd.fi.bcm.business.olap.verify;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.engine.Cube;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.computing.ScopeInfo;

/**
 * Clears cube data of one org, scenario, year, period, currency and process (the clear built-in of
 * rule scripts), narrowed by a scope over the other dimensions.
 */
public final class OlapDataCleanServiceHelper {

	private static final String MODULE = "fi-bcm-business";

	private OlapDataCleanServiceHelper() {
	}

	/**
	 * Deletes every cell of the model's cube that lies on the org, scenario, year, period, currency
	 * and process (numbers) and, for each dimension the scope names, on one of its members (the
	 * scope may be null: the whole context is cleared). Returns the reasons nothing was cleared: a
	 * context member the model does not hold, or an org whose data period is closed to business
	 * rules ({@link OlapDataVerifyServiceHelper#verifyCanExecute}).
	 */
	public static List<String> cleanOlapData(String modelNum, String entity, String scenario, String year,
			String period, String currency, String process, ScopeInfo scope) {
		List<String> errors = new ArrayList<>(1);
		// The insertion order fixes the order members are checked in, so the first missing one is
		// the one reported.
		Map<String, String> context = new LinkedHashMap<>();
		context.put(PresetConstant.ENTITY_DIM, entity);
		context.put(PresetConstant.SCENE_DIM, scenario);
		context.put(PresetConstant.FY_DIM, year);
		context.put(PresetConstant.PERIOD_DIM, period);
		context.put(PresetConstant.CURRENCY_DIM, currency);
		context.put(PresetConstant.PROCESS_DIM, process);
		Map<String, IDNumberTreeNode> nodes = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : context.entrySet()) {
			IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, e.getKey(), e.getValue());
			// A missing member stops the method with a single message, and nothing is cleared.
			if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
				errors.add(String.format(ResManager.loadKDString("维度%1$s的成员%2$s不存在，不能清理数据。",
						"OlapDataCleanServiceHelper_0", MODULE, new Object[0]), e.getKey(), e.getValue()));
				return errors;
			}
			nodes.put(e.getKey(), node);
		}
		// The checks use the members' ids, while the filters below use their numbers as given.
		if (!OlapDataVerifyServiceHelper.verifyCanExecute(modelNum, nodes.get(PresetConstant.ENTITY_DIM).getId(),
				nodes.get(PresetConstant.SCENE_DIM).getId(), nodes.get(PresetConstant.FY_DIM).getId(),
				nodes.get(PresetConstant.PERIOD_DIM).getId(), currency)) {
			errors.add(String.format(ResManager.loadKDString("组织%s的数据期间已关闭，不能清理数据。",
					"OlapDataCleanServiceHelper_1", MODULE, new Object[0]), entity));
			return errors;
		}
		// An empty list means success, and so does a model without a cube.
		Cube cube = Cube.find(modelNum);
		if (cube == null) {
			return errors;
		}
		Map<String, List<String>> filters = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : context.entrySet()) {
			List<String> one = new ArrayList<>(1);
			one.add(e.getValue());
			filters.put(cube.resolveDimension(e.getKey()), one);
		}
		// Scope filters are put after the context, so a scope item for a context dimension
		// replaces that context's single member.
		if (scope != null) {
			for (DimensionFilterItem item : scope.getFilters()) {
				// Each filter key is resolved by the cube, so both filters and cell keys use the
				// cube's dimension names.
				filters.put(cube.resolveDimension(item.getName()), item.getValues());
			}
		}
		for (Map.Entry<SortedMap<String, String>, Map<String, Object>> cell : cube.cells()) {
			boolean inside = true;
			for (Map.Entry<String, List<String>> f : filters.entrySet()) {
				// A cell lacking the dimension yields null and fails the filter, unless the
				// filter's values contain null.
				if (!f.getValue().contains(cell.getKey().get(f.getKey()))) {
					inside = false;
					break;
				}
			}
			if (inside) {
				// Every measure of the cell is set to null, not only some.
				for (String measure : cell.getValue().keySet()) {
					cube.put(cell.getKey(), measure, null);
				}
			}
		}
		return errors;
	}
}
