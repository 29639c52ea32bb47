package kd.fi.bcm.business.taskmanage.status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.taskmanage.model.TaskActivityModel;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * What a task activity's merge-control operation works on: the model, scenario, year and period
 * of the task record, the org of the user task (its entity member), the activity and the data of
 * the operation (a flow stage's opinion and options).
 */
public class StatusContext {

	private Long entityMemberId;
	private FixedItem fixedItem;
	private TaskActivityModel activity;
	private Map<String, Object> dataMap;

	/** The id of the user task's entity member (0: the task's dimension is not the entity). */
	public Long getEntityMemberId() {
		return entityMemberId;
	}

	public void setEntityMemberId(Long entityMemberId) {
		this.entityMemberId = entityMemberId;
	}

	/**
	 * Sets the members the operation works on: the model, the task record's filter members (by
	 * dimension number: id, number, name) of scenario, year and period, and the org.
	 */
	public void setFilterMembers(Long modelId, Map<String, Tuple<Long, String, String>> filterMembers, String modelNumber,
			SimpleItem orgItem) {
		// A scenario, year or period missing from the map becomes a null item rather than an
		// error. The map is keyed by the dimension's number.
		fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber),
				item(filterMembers, SysDimensionEnum.Scenario), item(filterMembers, SysDimensionEnum.Year),
				item(filterMembers, SysDimensionEnum.Period), orgItem);
		// The org list holds just this one org, the same item that is passed as the org.
		List<SimpleItem> orgs = new ArrayList<>(1);
		orgs.add(orgItem);
		fixedItem.setOrgList(orgs);
	}

	private static SimpleItem item(Map<String, Tuple<Long, String, String>> members, SysDimensionEnum dim) {
		Tuple<Long, String, String> t = members.get(dim.getNumber());
		// p1 is the id and p2 the number; the name (p3) is not used.
		return t == null ? null : SimpleItem.newOne(t.p1, t.p2);
	}

	/** Starts the operation of the activity, with its data (null: none). */
	public void init(TaskActivityModel activity, Map<String, Object> dataMap) {
		this.activity = activity;
		// A copy, so the keys the stage op puts never reach the caller's map. A null map gives an
		// empty one.
		this.dataMap = dataMap == null ? new HashMap<>(8) : new HashMap<>(dataMap);
	}

	public FixedItem getFixedItem() {
		return fixedItem;
	}

	public TaskActivityModel getActivity() {
		return activity;
	}

	/** The data of the operation (a copy of the one given to init). */
	public Map<String, Object> getDataMap() {
		// The same map on every call: changes made through it stay in the context.
		return dataMap;
	}
}
