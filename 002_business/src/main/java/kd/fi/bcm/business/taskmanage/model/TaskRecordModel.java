package kd.fi.bcm.business.taskmanage.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * A task record (bcm_taskrecord): a task template run in a model for the members of its filter
 * entries (scenario, year, period).
 */
public class TaskRecordModel {

	private final long id;
	private final long modelId;
	private final TaskTemplateModel taskTemplateModel;
	private final List<TaskRecordModelFilterMemEntry> filterEntries = new ArrayList<>();

	private TaskRecordModel(DynamicObject record) {
		this.id = record.getLong("id");
		DynamicObject model = record.getDynamicObject("model");
		// A record without a model gets 0, and member lookups then use model 0.
		this.modelId = model == null ? 0L : model.getLong("id");
		DynamicObject tpl = record.getDynamicObject("tasktemplate");
		// A record without a template gets empty text for both number and name.
		this.taskTemplateModel = tpl == null ? new TaskTemplateModel("", "")
				: new TaskTemplateModel(tpl.getString("number"), tpl.getString("name"));
		for (DynamicObject entry : record.getDynamicObjectCollection("filtermementry")) {
			DynamicObject dim = entry.getDynamicObject("dimension");
			// An entry without a dimension keeps a null number, which becomes a null key in
			// getFilterMemberInfo.
			filterEntries.add(new TaskRecordModelFilterMemEntry(dim == null ? null : dim.getString("number"),
					entry.getString("membermodel"), entry.getLong("memberid")));
		}
	}

	/** The record of a loaded bcm_taskrecord object. */
	public static TaskRecordModel of(DynamicObject record) {
		return new TaskRecordModel(record);
	}

	public long getId() {
		return id;
	}

	public Long getModelId() {
		return modelId;
	}

	public TaskTemplateModel getTaskTemplateModel() {
		return taskTemplateModel;
	}

	/** The filter entries in order (the list itself). */
	public List<TaskRecordModelFilterMemEntry> getTaskRecordModelFilterMemEntry() {
		return filterEntries;
	}

	/**
	 * The filter members by dimension number: (member id, number, name). Without withMember only
	 * the ids are given (number and name null); with it they are read from the model's member
	 * trees (a member not there keeps null ones).
	 */
	public Map<String, Tuple<Long, String, String>> getFilterMemberInfo(boolean withMember) {
		Map<String, Tuple<Long, String, String>> map = new LinkedHashMap<>();
		for (TaskRecordModelFilterMemEntry e : filterEntries) {
			String number = null;
			String name = null;
			if (withMember) {
				IDNumberTreeNode node = MemberReader.findMemberById(modelId, e.getDimensionMembermodel(), e.getMemberId());
				// NotFoundTreeNode is treated like null, so number and name stay null.
				if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
					number = node.getNumber();
					name = node.getName();
				}
			}
			// Two entries of one dimension leave the later one in the map; entry order is kept.
			map.put(e.getDimensionNumber(), Tuple.create(e.getMemberId(), number, name));
		}
		return map;
	}
}
