package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in of the host's event before a form opens: the parameter it is shown with, which a plug-in
 * may change.
 */
public class PreOpenFormEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	public PreOpenFormEventArgs(FormShowParameter source) {
		super(source);
	}

	public FormShowParameter getFormShowParameter() {
		return (FormShowParameter) getSource();
	}
}
