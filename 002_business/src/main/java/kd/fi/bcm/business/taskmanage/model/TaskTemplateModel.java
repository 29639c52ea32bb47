package kd.fi.bcm.business.taskmanage.model;

/**
 * A task template (bcm_tasktemplate): the kind of task a task record runs.
 */
public class TaskTemplateModel {

	private final String number;
	private final String name;

	/**
	 * Both are empty text when a record has no template.
	 */
	public TaskTemplateModel(String number, String name) {
		this.number = number;
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}
}
