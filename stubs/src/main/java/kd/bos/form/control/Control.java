package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

/**
 * Stand-in of the host's control: a part of a form by its key, bound to the form's view and data
 * model. Its visible and enabled flags are kept on the view; the listeners registered on it get the
 * events the shell sends to it.
 */
public class Control {

	private String key;
	private IFormView view;
	private IDataModel model;
	private final List<ClickListener> clickListeners = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public IDataModel getModel() {
		return model;
	}

	public void setModel(IDataModel model) {
		this.model = model;
	}

	public void addClickListener(ClickListener listener) {
		if (!clickListeners.contains(listener)) {
			clickListeners.add(listener);
		}
	}

	public List<ClickListener> getClickListeners() {
		return clickListeners;
	}

	/** Sends a click to the listeners, as the host does when the user clicks the control. */
	public void click() {
		EventObject evt = new EventObject(this);
		for (ClickListener l : new ArrayList<>(clickListeners)) {
			l.click(evt);
		}
	}

	public void setVisible(boolean visible) {
		view.setVisible(visible, key);
	}

	public void setEnable(boolean enabled) {
		view.setEnable(enabled, key);
	}

	/** What the control shows beyond its flags, for the shell's "show"; empty when nothing. */
	public String describe() {
		return "";
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + key + ")";
	}
}
