package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * Stand-in of the host's scheduled task. The stand-in's scheduler (the shell's "task" action) runs
 * a task at once, in the calling thread, with its parameters; what the task feeds back (its
 * progress and its custom data) is kept on the task so the caller can print it.
 */
public abstract class AbstractTask {

	/** A progress report: the percent done and its description. */
	public static final class Progress {
		private final int percent;
		private final String desc;

		Progress(int percent, String desc) {
			this.percent = percent;
			this.desc = desc;
		}

		@Override
		public String toString() {
			return percent + "% " + desc;
		}
	}

	private final List<Progress> progress = Collections.synchronizedList(new ArrayList<>());
	private final List<Map<String, Object>> customData = Collections.synchronizedList(new ArrayList<>());

	/** Runs the task with its parameters. */
	public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

	/** Reports how far the task is. */
	public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
		progress.add(new Progress(percent, desc));
	}

	/** Hands the task's result data to whoever watches it (null when there is none). */
	public void feedbackCustomdata(Map<String, Object> data) {
		customData.add(data);
	}

	/**
	 * The handler of the messages the task's watcher sends it (a stop asked for); the stand-in's
	 * watcher sends none, so there is none.
	 */
	public kd.bos.schedule.api.MessageHandler getMessageHandle() {
		return null;
	}

	/** Whether the task was asked to stop: the stand-in's scheduler never asks it. */
	protected boolean isStop() {
		return false;
	}

	/** Ends the task (stop) when it was asked to stop. */
	protected void checkIsStop() {
		if (isStop()) {
			stop();
		}
	}

	/** Ends the task: throws, as the host's stop does, so that the task's work ends there. */
	public void stop() {
		throw new kd.bos.exception.KDBizException("task stopped: " + getClass().getName());
	}

	public List<Progress> getProgress() {
		synchronized (progress) {
			return new ArrayList<>(progress);
		}
	}

	/** The custom data fed back, in order (an entry may be null). */
	public List<Map<String, Object>> getCustomData() {
		synchronized (customData) {
			return new ArrayList<>(customData);
		}
	}
}
