package kd.bos.form.field;

/**
 * Stand-in of the host's multi-value combo field editor.
 */
public class MulComboEdit extends ComboEdit {
}
