package kd.bos.form.field;

/**
 * Stand-in of the host's multi-value reference field editor.
 */
public class MulBasedataEdit extends BasedataEdit {
}
