package kd.fi.bcm.business.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.map.MultiKeyMap;

import kd.fi.bcm.common.Pair;

/**
 * A query of a model's extension data (the rows of an extension data model kept in
 * bcm_extenddata, or bcm_extenddata_bus for the groups that are not common): the dimensions and
 * extension fields it shows, the members each dimension is limited to ("$all" limits nothing and
 * shows the dimension), the measures it sums (its calculated fields), grouping, order and top.
 * A dimension is named by its number (or short number), a user-defined dimension or an extension
 * field by the column it is kept in. With org-relative currencies (EC, DC, PC) asked for, it also
 * carries the orgs asked for and what each org's code stands for.
 */
public class ExtSQLBuilder {

	public static final String ALL = "$all";

	private final String cubecatalog;
	private String entityname;
	private String extmodelnumber;
	private String modelnumber;
	/**
	 * The setters below replace these maps whole. The empty defaults let the look-ups run before
	 * they are set.
	 */
	private Map<String, String> fieldMappedForCols = new HashMap<>();
	private Map<String, String> fieldMappedForDims = new HashMap<>();
	private Map<String, String> shortmapsToCol = new HashMap<>();
	private Map<String, String> shortnumbermaps = new HashMap<>();
	/**
	 * The empty pair lets toString run before setMultiRow.
	 */
	private Pair<String[], String[]> multiRow = Pair.onePair(new String[0], new String[0]);
	private final List<String> measures = new ArrayList<>();
	private final List<String> selectFields = new ArrayList<>();
	private final List<String> allCols = new ArrayList<>();
	/**
	 * The linked map keeps the order in which filters were first added, and toString lists them in
	 * that order.
	 */
	private final Map<String, String[]> filters = new LinkedHashMap<>();
	private final List<String> groupby = new ArrayList<>();
	private final List<String> orderby = new ArrayList<>();
	private int top;
	private int asc = 1;
	private Boolean useEcDcPcStr = Boolean.FALSE;
	private final List<String> pcOrgs = new ArrayList<>();
	private final List<String> currencys = new ArrayList<>();
	@SuppressWarnings("rawtypes")
	private MultiKeyMap orgCurrencyMap = new MultiKeyMap();

	/** A query of the extension data of the model with the number (the cube). */
	public ExtSQLBuilder(String cube) {
		this.cubecatalog = cube;
	}

	public String getCubecatalog() {
		return cubecatalog;
	}

	/** The entity of the rows read (bcm_extenddata or bcm_extenddata_bus). */
	public String getEntityname() {
		return entityname;
	}

	public void setEntityname(String entityname) {
		this.entityname = entityname;
	}

	/** The number of the extension data model whose rows are read. */
	public String getExtmodelnumber() {
		return extmodelnumber;
	}

	public void setExtmodelnumber(String extmodelnumber) {
		this.extmodelnumber = extmodelnumber;
	}

	/** The show number of the model. */
	public void setModelnumber(String modelnumber) {
		this.modelnumber = modelnumber;
	}

	/** Extension field number to its column. */
	public void setFieldMappedForCols(Map<String, String> fieldMappedForCols) {
		this.fieldMappedForCols = fieldMappedForCols;
	}

	/** User-defined dimension number to its column. */
	public void setFieldMappedForDims(Map<String, String> fieldMappedForDims) {
		this.fieldMappedForDims = fieldMappedForDims;
	}

	/** Lower-cased dimension number to the dimension's short number. */
	public void setShortmapsToCol(Map<String, String> shortmapsToCol) {
		this.shortmapsToCol = shortmapsToCol;
	}

	/** Dimension short number to number. */
	public void setShortnumbermaps(Map<String, String> shortnumbermaps) {
		this.shortnumbermaps = shortnumbermaps;
	}

	/** The dimensions (p1) and extension fields (p2) the caller asked for. */
	public void setMultiRow(Pair<String[], String[]> multiRow) {
		this.multiRow = multiRow;
	}

	/** The columns summed (calculated extension fields). */
	public List<String> getMeasures() {
		return measures;
	}

	public void addMeasures(String... columns) {
		for (String c : columns) {
			// Nulls and repeats are dropped, and the first position is kept.
			if (c != null && !measures.contains(c)) {
				measures.add(c);
			}
		}
	}

	/** The fields each row shows (a null name is passed over). */
	public List<String> getSelectFields() {
		return selectFields;
	}

	public void addSelectField(String... fields) {
		for (String f : fields) {
			if (f != null && !selectFields.contains(f)) {
				selectFields.add(f);
			}
		}
	}

	/** The dimensions whose every member is shown ("$all"). */
	public List<String> getAllCols() {
		return allCols;
	}

	public void addAllCols(String[] dims) {
		for (String d : dims) {
			// The repeat check is exact, so case variants are both kept. getMemberinAllCols
			// compares ignoring case.
			if (!allCols.contains(d)) {
				allCols.add(d);
			}
		}
	}

	/** Whether the dimension (number or short number) is shown with every member. */
	public boolean getMemberinAllCols(String dim) {
		// A short number is turned into its number, so either name matches, and an unknown name is
		// compared as given. For example, allCols holding "Entity" matches "entity" and that
		// dimension's short number.
		String number = shortnumbermaps.getOrDefault(dim, dim);
		for (String c : allCols) {
			if (c.equalsIgnoreCase(dim) || c.equalsIgnoreCase(number)) {
				return true;
			}
		}
		return false;
	}

	/** The filters: a dimension (or column) and the members the rows are limited to. */
	public Map<String, String[]> getFilters() {
		return filters;
	}

	public void addFilter(String dim, String[] members) {
		// A second filter on the same key appends members and keeps repeats: ["A"] then ["A","B"]
		// gives ["A","A","B"]. Keys that differ only in case stay separate.
		filters.merge(dim, members, (a, b) -> {
			List<String> all = new ArrayList<>(Arrays.asList(a));
			all.addAll(Arrays.asList(b));
			return all.toArray(new String[0]);
		});
	}

	/** Sets the members of the dimension's filter (whatever it was before). */
	public void replaceOrAddFilter(String dim, String[] members) {
		// Iterating over a copy of the keys lets entries be removed inside the loop. Every case
		// variant of the dimension goes, and the members are put under the spelling given.
		for (String key : new ArrayList<>(filters.keySet())) {
			if (key.equalsIgnoreCase(dim)) {
				filters.remove(key);
			}
		}
		filters.put(dim, members);
	}

	public String[] getGroupby() {
		return groupby.toArray(new String[0]);
	}

	public void addGroupby(String[] fields) {
		for (String f : fields) {
			if (f != null && !groupby.contains(f)) {
				groupby.add(f);
			}
		}
	}

	public List<String> getOrderby() {
		return orderby;
	}

	public void addOrderby(String[] fields) {
		// Unlike the other adders, this one keeps repeats and nulls.
		orderby.addAll(Arrays.asList(fields));
	}

	/** The number of rows at most; 0 for no limit. */
	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	/** 1 ascending order, 0 descending. */
	public int getAsc() {
		return asc;
	}

	public void setAsc(int asc) {
		this.asc = asc;
	}

	public Boolean getUseEcDcPcStr() {
		return useEcDcPcStr;
	}

	public void setUseEcDcPcStr(Boolean useEcDcPcStr) {
		this.useEcDcPcStr = useEcDcPcStr;
	}

	public List<String> getPCOrgs() {
		return pcOrgs;
	}

	public void addPCOrgs(String[] orgs) {
		// Repeats are kept.
		pcOrgs.addAll(Arrays.asList(orgs));
	}

	public List<String> getCurrencys() {
		return currencys;
	}

	public void addCurrency(String[] currency) {
		// Repeats are kept.
		currencys.addAll(Arrays.asList(currency));
	}

	/** Org and currency code (EC, DC, PC) to the real currencies it stands for. */
	@SuppressWarnings("rawtypes")
	public MultiKeyMap getOrgCurrencyMap() {
		return orgCurrencyMap;
	}

	@SuppressWarnings("rawtypes")
	public void setOrgCurrencyMap(MultiKeyMap orgCurrencyMap) {
		// A null argument becomes an empty map, so getOrgCurrencyMap never returns null.
		this.orgCurrencyMap = orgCurrencyMap == null ? new MultiKeyMap() : orgCurrencyMap;
	}

	/**
	 * The field of the rows' entity that a name of the query stands for: a dimension (number or
	 * short number) its lower-cased number, a user-defined dimension or an extension field (by
	 * number) its column, any other name (a column) itself.
	 */
	public String toColumn(String name) {
		// The order of checks decides a clash. A user-defined dimension wins over an extension
		// field of the same number, and both win over the dimension maps.
		if (fieldMappedForDims.containsKey(name)) {
			return fieldMappedForDims.get(name);
		}
		if (fieldMappedForCols.containsKey(name)) {
			return fieldMappedForCols.get(name);
		}
		// A short number maps to its number. A name whose lower case is a key of shortmapsToCol is
		// itself a number and is kept. With ENT→Entity, "ENT" gives "entity".
		String number = shortnumbermaps.get(name);
		if (number == null && shortmapsToCol.containsKey(name.toLowerCase(Locale.ENGLISH))) {
			number = name;
		}
		// Locale.ENGLISH keeps the lower-casing independent of the server locale, for example the
		// Turkish dotless i.
		return number == null ? name : number.toLowerCase(Locale.ENGLISH);
	}

	/**
	 * The name a column of the rows' entity is shown under: a dimension its number, a user-defined
	 * dimension its number, an extension field its number, any other the column itself.
	 */
	public String toName(String column) {
		// A dimension column is its lower-cased number. shortmapsToCol gives the short number,
		// whose shortnumbermaps entry is the number in its own case.
		String shortNumber = shortmapsToCol.get(column.toLowerCase(Locale.ENGLISH));
		if (shortNumber != null && shortnumbermaps.containsKey(shortNumber)) {
			return shortnumbermaps.get(shortNumber);
		}
		// When either map lacks the column, it is tried as a user-defined dimension and then as an
		// extension field, ignoring case.
		for (Map.Entry<String, String> e : fieldMappedForDims.entrySet()) {
			if (e.getValue().equalsIgnoreCase(column)) {
				return e.getKey();
			}
		}
		for (Map.Entry<String, String> e : fieldMappedForCols.entrySet()) {
			if (e.getValue().equalsIgnoreCase(column)) {
				return e.getKey();
			}
		}
		return column;
	}

	@Override
	public String toString() {
		// The text reads "select [fields] of [dims][fields] sum[measures] from entity
		// model.extmodel", followed by each filter, group by, order by and top.
		StringBuilder sb = new StringBuilder("select ").append(selectFields).append(" of ").append(Arrays.toString(multiRow.p1))
				.append(Arrays.toString(multiRow.p2)).append(" sum").append(measures)
				.append(" from ").append(entityname).append(' ').append(modelnumber).append('.').append(extmodelnumber);
		filters.forEach((k, v) -> sb.append(' ').append(k).append(Arrays.toString(v)));
		if (!groupby.isEmpty()) {
			sb.append(" group by ").append(groupby);
		}
		if (!orderby.isEmpty()) {
			// Any asc other than 1 prints desc.
			sb.append(" order by ").append(orderby).append(asc == 1 ? " asc" : " desc");
		}
		// A top of 0 or less prints no limit.
		if (top > 0) {
			sb.append(" top ").append(top);
		}
		return sb.toString();
	}
}
