package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host's event before a list reads its rows: the filters the list reads with, to
 * which the plug-ins add theirs, and the order.
 */
public class SetFilterEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient List<QFilter> qFilters;
	private final transient List<QFilter> customQFilters = new ArrayList<>();
	private String orderBy;

	public SetFilterEvent(Object source, List<QFilter> qFilters) {
		super(source);
		this.qFilters = qFilters;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public List<QFilter> getCustomQFilters() {
		return customQFilters;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
}
