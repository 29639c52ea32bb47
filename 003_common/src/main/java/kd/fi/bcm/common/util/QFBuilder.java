package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects query filters one condition at a time; the conditions all apply (and).
 */
public class QFBuilder {

	/**
	 * The conditions in the order added; they are and-ed together only when the array or list is
	 * handed on.
	 */
	private final List<QFilter> filters = new ArrayList<>();

	public QFBuilder() {
	}

	public QFBuilder(String property, String cp, Object value) {
		add(property, cp, value);
	}

	/** Drops the filters added so far. */
	public QFBuilder clear() {
		filters.clear();
		return this;
	}

	public QFBuilder add(String property, String cp, Object value) {
		filters.add(new QFilter(property, cp, value));
		return this;
	}

	public QFBuilder add(QFilter filter) {
		// A null filter is skipped, so a caller may pass a condition that may be absent without
		// checking it.
		if (filter != null) {
			filters.add(filter);
		}
		return this;
	}

	/** Adds every filter of the list (and-ed with the ones before). */
	public QFBuilder add(List<QFilter> filters) {
		// The list itself must not be null (the loop would throw); null elements are skipped by
		// add.
		for (QFilter filter : filters) {
			add(filter);
		}
		return this;
	}

	/** Adds a condition that also applies (the same as add). */
	public QFBuilder and(String property, String cp, Object value) {
		return add(property, cp, value);
	}

	/** Adds a filter that also applies (the same as add). */
	public QFBuilder and(QFilter filter) {
		return add(filter);
	}

	/**
	 * Makes the conditions so far one alternative and the new condition the other: the builder then
	 * passes what passed before or what meets the condition.
	 */
	public QFBuilder or(String property, String cp, Object value) {
		QFilter alternative = new QFilter(property, cp, value);
		// On an empty builder, or acts like add: the new condition becomes the only one.
		if (filters.isEmpty()) {
			filters.add(alternative);
			return this;
		}
		// a filter of its own joins the conditions so far, so that the filters given are not changed
		QFilter all = QFilter.of("1 = 1");
		for (QFilter filter : filters) {
			all.and(filter);
		}
		// The list collapses to one filter, so later adds are and-ed with the whole alternative:
		// add(a).or(b).add(c) gives (a or b) and c.
		filters.clear();
		filters.add(all.or(alternative));
		return this;
	}

	/** Like {@link #or(String, String, Object)}, with the other alternative given as a filter. */
	public QFBuilder or(QFilter filter) {
		if (filters.isEmpty()) {
			filters.add(filter);
			return this;
		}
		QFilter all = QFilter.of("1 = 1");
		for (QFilter f : filters) {
			all.and(f);
		}
		filters.clear();
		filters.add(all.or(filter));
		return this;
	}

	/** The filters as a list the caller may change. */
	public List<QFilter> toList() {
		// A new list each call; changing it does not change the builder, though the QFilter
		// objects are shared.
		return new ArrayList<>(filters);
	}

	public QFilter[] toArray() {
		return filters.toArray(new QFilter[0]);
	}
}
