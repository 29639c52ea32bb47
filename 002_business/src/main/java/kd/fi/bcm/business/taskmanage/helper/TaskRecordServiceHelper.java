package kd.fi.bcm.business.taskmanage.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Task record services: the exception templates of the task model (bcm_taskexceptiontpl), the
 * report templates an activity does not fill for an org.
 */
public final class TaskRecordServiceHelper {

	private TaskRecordServiceHelper() {
	}

	/** The ids of the templates the model's activity does not fill for the org. */
	public static Set<Long> getExceptiontpl(Long modelId, Long activityId, Long orgId) {
		Set<Long> ids = new HashSet<>();
		for (DynamicObject row : QueryServiceHelper.query("bcm_taskexceptiontpl", "template",
				new QFilter("model", "=", modelId).and("activity", "=", activityId).and("org", "=", orgId).toArray())) {
			ids.add(row.getLong("template"));
		}
		return ids;
	}
}
