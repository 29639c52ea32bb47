package kd.fi.bcm.business.taskmanage.model;

/**
 * A task template (bcm_tasktemplate): the kind of task a task record runs.
 */
public class TaskTemplateModel {

	private final long id;
	private final String number;
	private final String name;

	public TaskTemplateModel(long id, String number, String name) {
		this.id = id;
		this.number = number;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}
}
