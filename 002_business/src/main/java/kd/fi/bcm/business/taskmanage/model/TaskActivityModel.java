package kd.fi.bcm.business.taskmanage.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;

/**
 * An activity of a task template (bcm_taskactivity): its name, whether the other activities of
 * its sequence wait for it ("isdependlast" "1"), the merge-control operation finishing it runs,
 * whether it is filled per cycle table, and the report templates it fills.
 */
public class TaskActivityModel {

	private final long id;
	private final OrmLocaleValue actName;
	private final String isdependlast;
	private final TaskRelaOperEnum relevantop;
	private final boolean cyclable;
	private final List<Long> templateIds = new ArrayList<>();

	private TaskActivityModel(DynamicObject act) {
		this.id = act.getLong("id");
		Object name = act.get("actname");
		// The name may come as plain text; it is then wrapped, and a missing name becomes empty
		// text.
		this.actName = name instanceof OrmLocaleValue ? (OrmLocaleValue) name
				: new OrmLocaleValue(name == null ? "" : name.toString());
		this.isdependlast = act.getString("isdependlast");
		// A missing or unknown code gives NULL, never null.
		this.relevantop = TaskRelaOperEnum.getEnumByCode(act.getString("relevantop"));
		this.cyclable = act.getBoolean("iscyclable");
		for (DynamicObject tpl : act.getDynamicObjectCollection("templates")) {
			// The ids are read from "fbasedataid_id" of each entry, in entry order.
			templateIds.add(tpl.getLong("fbasedataid_id"));
		}
	}

	/** The activity of a loaded bcm_taskactivity object. */
	public static TaskActivityModel of(DynamicObject act) {
		return new TaskActivityModel(act);
	}

	public long getId() {
		return id;
	}

	/** The activity's name in its languages. */
	public Object getActName() {
		return actName;
	}

	/** The activity's name in the current language. */
	public String getActNameString() {
		return actName.getLocaleValue();
	}

	/**
	 * "1" when the other activities of its sequence wait for this one (finishing it finishes them
	 * too).
	 */
	public String getIsdependlast() {
		return isdependlast;
	}

	public TaskRelaOperEnum getRelevantop() {
		return relevantop;
	}

	public boolean isCyclable() {
		return cyclable;
	}

	/** The ids of the report templates the activity fills (the list itself). */
	public List<Long> getTemplateIds() {
		// Changes to this list go into the model; queryTaskRecordTemplateIds hands out a copy
		// instead.
		return templateIds;
	}
}
