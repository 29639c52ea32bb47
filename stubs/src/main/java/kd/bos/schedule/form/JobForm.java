package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Stand-in of the host's progress form of a real-time job. The host starts the job's task in the
 * background and shows a form with its progress; when the task ends the form closes and hands the
 * task's result to the close call-back. The stand-in runs the task at once, in the calling thread
 * (as the shell's "task" action does), shows the progress form (bos_jobform, with the job's id,
 * name and task class) on the view and closes it with the result: the last custom data the task
 * fed back, plus "success" false and "msg" when the task threw. The jobs dispatched are kept
 * ({@link #getDispatched()}) with the task that ran them, for the caller to see.
 */
public final class JobForm {

	public static final String FORM_ID = "bos_jobform";

	private static final List<JobFormInfo> DISPATCHED = Collections.synchronizedList(new ArrayList<>());

	private JobForm() {
	}

	/** Runs the job and closes its progress form with the result (see the class comment). */
	public static void dispatch(JobFormInfo info, IFormView view) {
		AbstractTask task;
		try {
			task = (AbstractTask) Class.forName(info.getJobInfo().getTaskClassname()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("no task class " + info.getJobInfo().getTaskClassname(), e);
		}
		info.setTask(task);
		DISPATCHED.add(info);
		FormShowParameter p = new FormShowParameter();
		p.setFormId(FORM_ID);
		p.setCustomParam("jobId", info.getJobInfo().getId());
		p.setCustomParam("jobName", info.getJobInfo().getName());
		p.setCustomParam("taskClassname", info.getJobInfo().getTaskClassname());
		p.setCloseCallBack(info.getCloseCallBack());
		view.showForm(p);
		Map<String, Object> result = new HashMap<>();
		try {
			task.execute(RequestContext.get(), new HashMap<>(info.getJobInfo().getParams()));
		} catch (RuntimeException e) {
			result.put("success", false);
			result.put("msg", e.getMessage() == null ? e.toString() : e.getMessage());
		}
		List<Map<String, Object>> data = task.getCustomData();
		if (!data.isEmpty() && data.get(data.size() - 1) != null) {
			result.putAll(data.get(data.size() - 1));
		}
		if (info.getCloseCallBack() != null && view instanceof FormView) {
			((FormView) view).answerChild(info.getCloseCallBack().getActionId(), result);
		}
	}

	/** The jobs dispatched so far, in order. */
	public static List<JobFormInfo> getDispatched() {
		synchronized (DISPATCHED) {
			return new ArrayList<>(DISPATCHED);
		}
	}
}
