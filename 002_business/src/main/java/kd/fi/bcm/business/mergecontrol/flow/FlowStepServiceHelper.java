package kd.fi.bcm.business.mergecontrol.flow;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The steps of a model's merge flow (bcm_flowstep: sort 98 the submit step, 100 the send-back
 * step) and the flow tasks done on orgs' merge-control records (bcm_flowtask, bizid: the record).
 */
public final class FlowStepServiceHelper {

	/** The sort of the submit step. */
	public static final int SUBMIT_SORT = 98;
	/** The sort of the send-back step. */
	public static final int BACK_SORT = 100;

	/**
	 * Only static lookups; not meant to be instantiated.
	 */
	private FlowStepServiceHelper() {
	}

	/** The name of the step the flow task reached; empty when the task or its step is gone. */
	public static String getFlowTaskStatus(long taskId) {
		DynamicObject task = QueryServiceHelper.queryOne("bcm_flowtask", "flowstep.name",
				new QFBuilder("id", "=", taskId).toArray());
		String name = task == null ? null : task.getString("flowstep.name");
		return name == null ? "" : name;
	}

	/** The model's flow steps (id, number, name, sort), in their order. */
	public static DynamicObjectCollection getFlowSteps(long modelId) {
		return QueryServiceHelper.query("bcm_flowstep", "id,number,name,sort", new QFBuilder("model", "=", modelId).toArray(),
				"sort");
	}

	/** The flow tasks (id, bizid, flowstep.sort) with the ids. */
	public static DynamicObjectCollection getFlowTasks(Set<Long> taskIds) {
		return QueryServiceHelper.query("bcm_flowtask", "id,bizid,flowstep.sort", new QFBuilder("id", "in", taskIds).toArray());
	}

	/** The model's step of the sort (its id); 0 when the model has none. */
	static long getStepId(long modelId, int sort) {
		DynamicObject step = QueryServiceHelper.queryOne("bcm_flowstep", "id",
				new QFBuilder("model", "=", modelId).add("sort", "=", sort).toArray());
		return step == null ? 0L : step.getLong("id");
	}
}
