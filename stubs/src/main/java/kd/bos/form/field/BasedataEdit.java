package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host's reference field editor (F7): the filters that the code sets on it, what it
 * shows of the referenced object, and the listeners called before its F7 list opens.
 */
public class BasedataEdit extends FieldEdit {

	private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
	private List<QFilter> qFilters = new ArrayList<>();
	private String displayProp;

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		if (!f7Listeners.contains(listener)) {
			f7Listeners.add(listener);
		}
	}

	public void setQFilter(QFilter filter) {
		qFilters = new ArrayList<>();
		if (filter != null) {
			qFilters.add(filter);
		}
	}

	public void setQFilters(List<QFilter> filters) {
		qFilters = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setDisplayProp(String displayProp) {
		// Only kept in this stub, which shows nothing of it; the host's editor shows this property
		// of the referenced object.
		this.displayProp = displayProp;
	}

	/** Calls the listeners as the host does before the F7 list opens. */
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
			l.beforeF7Select(evt);
		}
	}

	@Override
	public String describe() {
		String base = super.describe();
		return qFilters.isEmpty() ? base : (base.isEmpty() ? "" : base + ", ") + "filters=" + qFilters;
	}
}
