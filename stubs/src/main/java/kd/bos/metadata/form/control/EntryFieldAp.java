package kd.bos.metadata.form.control;

/**
 * Stand-in of the host's metadata of a field control in an entry or a dynamic panel.
 */
public class EntryFieldAp extends FieldAp {
}
