package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects query filters one condition at a time; the conditions all apply (and).
 */
public class QFBuilder {

	private final List<QFilter> filters = new ArrayList<>();

	public QFBuilder() {
	}

	public QFBuilder(String property, String cp, Object value) {
		add(property, cp, value);
	}

	public QFBuilder add(String property, String cp, Object value) {
		filters.add(new QFilter(property, cp, value));
		return this;
	}

	public QFBuilder add(QFilter filter) {
		if (filter != null) {
			filters.add(filter);
		}
		return this;
	}

	public QFilter[] toArray() {
		return filters.toArray(new QFilter[0]);
	}
}
