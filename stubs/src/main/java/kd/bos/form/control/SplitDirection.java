package kd.bos.form.control;

/**
 * Stand-in of the host's sides of a split container.
 */
public enum SplitDirection {
	left, right, up, down
}
