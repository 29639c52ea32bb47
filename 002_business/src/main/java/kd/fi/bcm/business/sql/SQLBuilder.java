package kd.fi.bcm.business.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.common.Pair;

/**
 * A query of a model's cube: the cube (catalog, the model's number), the dimensions a row shows
 * (select fields), the measures it sums and, per dimension, the members it is limited to. It is
 * plain data, so it travels as JSON (a task's parameter).
 */
public class SQLBuilder {

	/** The measure of the cube's amounts. */
	public static final String MONEY = "FMONEY";

	private String catalog;
	private List<String> selectFields = new ArrayList<>();
	/**
	 * Every query sums FMONEY unless a caller changes this list; getMeasures hands out the list
	 * itself.
	 */
	private List<String> measures = new ArrayList<>(Arrays.asList(MONEY));
	private List<Pair<String, String[]>> filters = new ArrayList<>();

	public SQLBuilder() {
	}

	public SQLBuilder(String catalog) {
		this.catalog = catalog;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	/** The dimensions each row shows. */
	public List<String> getSelectFields() {
		return selectFields;
	}

	/**
	 * Fields are appended in order; a field given twice is kept twice.
	 */
	public SQLBuilder addSelectField(String... fields) {
		selectFields.addAll(Arrays.asList(fields));
		return this;
	}

	public List<String> getMeasures() {
		return measures;
	}

	/** The dimension filters: a dimension and the members the rows are limited to. */
	public List<Pair<String, String[]>> getFilters() {
		return filters;
	}

	public SQLBuilder addFilter(String dimension, String... members) {
		// The members array is kept as given. A second filter on the same dimension is a separate
		// entry, not a merge.
		filters.add(new Pair<>(dimension, members));
		return this;
	}

	@Override
	public String toString() {
		// This is text for reading, not runnable SQL, e.g. "select [Entity] [FMONEY] from M1
		// Period[P1, P2]".
		StringBuilder sb = new StringBuilder("select ").append(selectFields).append(' ').append(measures)
				.append(" from ").append(catalog);
		for (Pair<String, String[]> f : filters) {
			sb.append(' ').append(f.p1).append(Arrays.toString(f.p2));
		}
		return sb.toString();
	}
}
