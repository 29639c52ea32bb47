package kd.bos.form.container;

/**
 * Stand-in of the host's root container of a form.
 */
public class FormRoot extends Container {
}
