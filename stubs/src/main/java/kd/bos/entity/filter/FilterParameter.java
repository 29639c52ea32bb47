package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host's filter parameter of a list: a main filter, more filters and the order.
 */
public class FilterParameter {

	private QFilter filter;
	private List<QFilter> qFilters = new ArrayList<>();
	private String orderBy;

	public QFilter getFilter() {
		return filter;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	/** The main filter and the others, without nulls. */
	public List<QFilter> allFilters() {
		List<QFilter> all = new ArrayList<>();
		if (filter != null) {
			all.add(filter);
		}
		for (QFilter f : qFilters) {
			if (f != null) {
				all.add(f);
			}
		}
		return all;
	}
}
