package kd.bos.form.control;

/**
 * Stand-in of the host's button: a control whose clicks go to its click listeners.
 */
public class Button extends Control {
}
