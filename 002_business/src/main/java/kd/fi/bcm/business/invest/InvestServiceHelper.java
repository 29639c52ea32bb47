package kd.fi.bcm.business.invest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Look-ups of the investment functions: a model's change types and the orgs a relation may name.
 */
public class InvestServiceHelper {

	private InvestServiceHelper() {
	}

	/** The change types of the model by their number, in the order of their numbers. */
	public static Map<String, ChangeTypeModel> getInvChangetypeModel(Long modelId) {
		// A LinkedHashMap keeps the query's number order. A repeated number would overwrite the
		// earlier row and keep its first position.
		Map<String, ChangeTypeModel> models = new LinkedHashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("bcm_invchangetype", "id,number,name",
				new QFilter("model", "=", modelId).toArray(), "number")) {
			models.put(row.getString("number"), new ChangeTypeModel(row.getLong("id"), row.getString("number"),
					row.getString("name")));
		}
		return models;
	}

	/**
	 * The id of the org of the number below the merge node (pId, an org of the model's Entity
	 * dimension) that is in the merge structure in the period of the year; 0 when there is none.
	 * A shared node below the merge node counts as the org.
	 */
	public static Long queryEffectiveOrg(Long modelId, Long scenarioId, Long yearId, Long periodId, Long pId,
			String number) {
		DynamicObject parent = QueryServiceHelper.queryOne("bcm_entitymembertree", "longnumber",
				new QFilter("id", "=", pId).toArray());
		// With no merge node or no number, no org can match, so the look-ups below are not run.
		if (parent == null || number == null) {
			return 0L;
		}
		// The pattern parent longnumber + "!%" matches nodes at any depth below the merge node,
		// but not the node itself. The filter below changes the list in place, so it gets a list
		// of its own.
		List<DynamicObject> orgs = new ArrayList<>(QueryServiceHelper.query("bcm_entitymembertree", "id,number,longnumber",
				new QFBuilder("model", "=", modelId).add("number", "=", number)
						.add("longnumber", "like", parent.getString("longnumber") + "!%").toArray(), "level,id"));
		DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "number",
				new QFilter("id", "=", yearId).toArray());
		FilterOrgStructParam param = new FilterOrgStructParam(modelId, scenarioId,
				year == null ? null : year.getString("number"), periodId);
		EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
		// Only the first org left after filtering counts; 0 means no match is in the merge
		// structure.
		return orgs.isEmpty() ? 0L : orgs.get(0).getLong("id");
	}
}
