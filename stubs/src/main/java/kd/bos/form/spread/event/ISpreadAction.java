package kd.bos.form.spread.event;

/**
 * Stand-in of the host's service of a spreadsheet control that a form registers on its view
 * (addService), for the host to call with the sheet's actions.
 */
public interface ISpreadAction {
}
