package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host's search in a list's filter container: the quick filters entered.
 */
public class FilterContainerSearchClickArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient List<QFilter> fastQFilters;

	public FilterContainerSearchClickArgs(Object source, List<QFilter> fastQFilters) {
		super(source);
		this.fastQFilters = fastQFilters == null ? new ArrayList<>() : fastQFilters;
	}

	public List<QFilter> getFastQFilters() {
		return fastQFilters;
	}
}
