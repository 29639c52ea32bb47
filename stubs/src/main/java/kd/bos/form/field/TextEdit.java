package kd.bos.form.field;

/**
 * Stand-in of the host's text field editor.
 */
public class TextEdit extends FieldEdit {
}
