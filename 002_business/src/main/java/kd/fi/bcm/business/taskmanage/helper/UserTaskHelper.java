package kd.fi.bcm.business.taskmanage.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.map.MultiKeyMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.model.TaskActivityModel;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.common.Pair;

/**
 * Reads the task model: task records (bcm_taskrecord) by their filter members, their user tasks
 * (bcm_usertask) and the user tasks' activities (bcm_usertaskinfo), and tells how far they are
 * finished.
 */
public final class UserTaskHelper {

	private static final String RECORD = "bcm_taskrecord";
	private static final String USERTASK = "bcm_usertask";
	private static final String INFO = "bcm_usertaskinfo";
	/**
	 * Ties in sequence are ordered by id, so activities of one sequence always come in the same
	 * order.
	 */
	private static final Comparator<UserTaskInfoModel> BY_SEQ = Comparator
			.comparingInt(UserTaskInfoModel::getExecuteseq).thenComparing(UserTaskInfoModel::getId);

	private UserTaskHelper() {
	}

	/**
	 * The ids of the model's task records whose filter entries hold, for each dimension of the map
	 * (number to member id), that member.
	 */
	public static Set<Long> getTaskRecordIdByDataSet(Long modelId, Map<String, Long> dimMemberIds) {
		Map<Long, Map<String, Long>> filters = new HashMap<>();
		// The query gives one row per filter entry; grouping by id collects a record's dimensions.
		// A dimension in two entries keeps the member of the last row.
		for (DynamicObject row : QueryServiceHelper.query(RECORD,
				"id,filtermementry.dimension.number,filtermementry.memberid",
				new QFilter("model", "=", modelId).toArray())) {
			filters.computeIfAbsent(row.getLong("id"), k -> new HashMap<>())
					.put(row.getString("filtermementry.dimension.number"), row.getLong("filtermementry.memberid"));
		}
		Set<Long> ids = new HashSet<>();
		for (Map.Entry<Long, Map<String, Long>> e : filters.entrySet()) {
			boolean match = true;
			// An empty map matches every record of the model. A record without one of the map's
			// dimensions fails, unless the map's member for it is null.
			for (Map.Entry<String, Long> dim : dimMemberIds.entrySet()) {
				if (!Objects.equals(e.getValue().get(dim.getKey()), dim.getValue())) {
					match = false;
					break;
				}
			}
			if (match) {
				ids.add(e.getKey());
			}
		}
		return ids;
	}

	/** The user tasks of the task records that are the org's (the member of the user task). */
	public static List<UserTaskModel> loadUserTaskByReport(Long modelId, Long orgId, Set<Long> taskrecordIds) {
		if (taskrecordIds == null || taskrecordIds.isEmpty()) {
			return new ArrayList<>();
		}
		QFilter filter = new QFilter("taskrecord", "in", taskrecordIds).and("taskrecord.model", "=", modelId)
				.and("memberid", "=", orgId);
		List<UserTaskModel> list = new ArrayList<>();
		// Only ids are loaded first; each user task is then loaded whole, one load per user task.
		for (DynamicObject usertask : BusinessDataServiceHelper.load(USERTASK, "id", filter.toArray())) {
			list.add(UserTaskModel.of(BusinessDataServiceHelper.loadSingle(usertask.getLong("id"), USERTASK)));
		}
		return list;
	}

	/** The task record with the id; null when it is not there. */
	public static TaskRecordModel loadTaskRecord(Long recordId) {
		// A null id gives null without a lookup.
		DynamicObject record = recordId == null ? null : BusinessDataServiceHelper.loadSingle(recordId, RECORD);
		return record == null ? null : TaskRecordModel.of(record);
	}

	/** The task records with the ids, by id. */
	public static Map<Long, TaskRecordModel> loadTaskRecordMap(Collection<Long> recordIds) {
		Map<Long, TaskRecordModel> map = new LinkedHashMap<>();
		// Records not found are left out; the rest keep the order of the ids, and a repeated id is
		// kept once.
		for (Long id : recordIds) {
			TaskRecordModel record = loadTaskRecord(id);
			if (record != null) {
				map.put(id, record);
			}
		}
		return map;
	}

	/**
	 * The activities of the user tasks, in execution sequence: all of them (executeseq null) or
	 * those of one sequence; with onlyCurrentUser only those the current user works on.
	 */
	public static List<UserTaskInfoModel> loadUserTaskInfo(Collection<Long> usertaskIds, Integer executeseq,
			boolean onlyCurrentUser) {
		if (usertaskIds == null || usertaskIds.isEmpty()) {
			return new ArrayList<>();
		}
		QFilter filter = new QFilter("usertask", "in", usertaskIds);
		if (executeseq != null) {
			filter.and("executeseq", "=", executeseq);
		}
		if (onlyCurrentUser) {
			filter.and("users.fbasedataid", "=", RequestContext.get().getCurrUserId());
		}
		// The set keeps each activity once, as a join on the users may repeat an id.
		Set<Long> ids = new HashSet<>();
		for (DynamicObject row : QueryServiceHelper.query(INFO, "id", filter.toArray())) {
			ids.add(row.getLong("id"));
		}
		List<UserTaskInfoModel> list = new ArrayList<>(ids.size());
		for (Long id : ids) {
			list.add(UserTaskInfoModel.of(BusinessDataServiceHelper.loadSingle(id, INFO)));
		}
		// The set loses the query's order, so the list is sorted by sequence, then id.
		list.sort(BY_SEQ);
		return list;
	}

	/** The activities of the user task's sequence, whoever works on them. */
	public static List<UserTaskInfoModel> loadUserTaskInfo(Long usertaskId, int executeseq) {
		return loadUserTaskInfo(Collections.singleton(usertaskId), executeseq, false);
	}

	/** The activities of the user task's first sequence after the given one (none after the last). */
	public static List<UserTaskInfoModel> nextUserTaskInfo(Long usertaskId, int executeseq) {
		List<UserTaskInfoModel> all = loadUserTaskInfo(Collections.singleton(usertaskId), null, false);
		// With no later sequence, next stays Integer.MAX_VALUE and the second pass finds nothing,
		// short of an activity at that very sequence.
		int next = Integer.MAX_VALUE;
		for (UserTaskInfoModel info : all) {
			if (info.getExecuteseq() > executeseq) {
				next = Math.min(next, info.getExecuteseq());
			}
		}
		List<UserTaskInfoModel> list = new ArrayList<>();
		for (UserTaskInfoModel info : all) {
			if (info.getExecuteseq() == next) {
				list.add(info);
			}
		}
		return list;
	}

	/**
	 * Whether every activity of the user task is finished once the given ones are (their status in
	 * the list counts over the saved one).
	 */
	public static boolean userTaskFinish(Long usertaskId, List<UserTaskInfoModel> changed) {
		Map<Long, String> status = new HashMap<>();
		for (UserTaskInfoModel info : loadUserTaskInfo(Collections.singleton(usertaskId), null, false)) {
			status.put(info.getId(), info.getStatus());
		}
		// Changed statuses override the saved ones. A changed activity of another user task is
		// added and counted as well.
		for (UserTaskInfoModel info : changed) {
			status.put(info.getId(), info.getStatus());
		}
		// A user task with no activities and no changed ones counts as finished.
		return status.values().stream().allMatch(s -> TaskStatusEnum.FINISH.getCode().equals(s));
	}

	/** Whether every other user task of the record is finished (the given one finishing now). */
	public static boolean taskRecordFinish(Long usertaskId, Long recordId) {
		for (DynamicObject row : QueryServiceHelper.query(USERTASK, "id,status",
				new QFilter("taskrecord", "=", recordId).toArray())) {
			// The given user task's saved status is not read; it counts as finished. A record with
			// no user tasks gives true.
			if (row.getLong("id") != usertaskId && !TaskStatusEnum.FINISH.getCode().equals(row.getString("status"))) {
				return false;
			}
		}
		return true;
	}

	/** (finished, all) activities of the user task as saved. */
	public static Pair<Integer, Integer> getUserTaskFinishProgress(Long usertaskId) {
		return progress(QueryServiceHelper.query(INFO, "id,status", new QFilter("usertask", "=", usertaskId).toArray()));
	}

	/** (finished, all) user tasks of the task record as saved. */
	public static Pair<Integer, Integer> getTaskRecordFinishProgress(Long recordId) {
		return progress(QueryServiceHelper.query(USERTASK, "id,status", new QFilter("taskrecord", "=", recordId).toArray()));
	}

	private static Pair<Integer, Integer> progress(List<DynamicObject> rows) {
		// Only status "2" counts. Three of five finished gives (3, 5); no rows gives (0, 0).
		int finished = (int) rows.stream().filter(r -> TaskStatusEnum.FINISH.getCode().equals(r.getString("status"))).count();
		return Pair.onePair(finished, rows.size());
	}

	/**
	 * Whether each activity of the records' task templates is filled per cycle table, by (record
	 * id, activity id).
	 */
	public static MultiKeyMap<Long, Boolean> getActCyclableByRecord(Collection<Long> recordIds) {
		MultiKeyMap<Long, Boolean> map = new MultiKeyMap<>();
		if (recordIds == null || recordIds.isEmpty()) {
			return map;
		}
		// Each record takes one query for its template's activities.
		for (DynamicObject record : QueryServiceHelper.query(RECORD, "id,tasktemplate",
				new QFilter("id", "in", recordIds).toArray())) {
			for (DynamicObject act : QueryServiceHelper.query("bcm_taskactivity", "id,iscyclable",
					new QFilter("tasktemplate", "=", record.getLong("tasktemplate")).toArray())) {
				map.put(record.getLong("id"), act.getLong("id"), act.getBoolean("iscyclable"));
			}
		}
		return map;
	}

	/**
	 * The report templates the user task's activity fills: (whether the activity is filled per
	 * cycle table, a new list of the template ids).
	 */
	public static Pair<Boolean, List<Long>> queryTaskRecordTemplateIds(UserTaskInfoModel info) {
		TaskActivityModel act = info.getActivityModel();
		if (act == null) {
			// With no activity, the result is not cyclable and has no templates.
			return Pair.onePair(Boolean.FALSE, new ArrayList<>());
		}
		// The list is a copy, so a caller can change it without touching the activity model.
		return Pair.onePair(act.isCyclable(), new ArrayList<>(act.getTemplateIds()));
	}
}
