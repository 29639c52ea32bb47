package kd.bos.olap.engine;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.olap.dataSources.AbstractLambdaExpressionItem;
import kd.bos.olap.dataSources.AggExpressionItem;
import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.dataSources.BatchCommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.ExpressionItem;
import kd.bos.olap.dataSources.Level;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.CubeMetadata;

/**
 * Stand-in of the host's cube store: one in-memory cube per model (named by the connection's
 * catalog, the model's number). A cell is keyed by one member number per dimension and holds one
 * value per measure; numbers are kept as decimals. Members that the outline ({@link CubeMetadata})
 * marks dynamic hold no cells and are worked out when read. Dimension names in commands may be
 * numbers or short numbers (as in {@code E@E01}). Once the model has dimensions, a command naming
 * another dimension, or a write naming a member its dimension lacks, is refused; a cell written
 * without a dimension of the model is stored at that dimension's root member.
 */
public final class Cube {

	/** The measure of computing commands that name none. */
	public static final String DEFAULT_MEASURE = "FMONEY";

	private static final Map<String, Cube> CUBES = new ConcurrentHashMap<>();
	private static final int MAX_DEPTH = 64;

	private final String catalog;
	private final Map<SortedMap<String, String>, Map<String, Object>> cells = new HashMap<>();
	private final Set<String> dimensions = new TreeSet<>();

	private Cube(String catalog) {
		this.catalog = catalog;
	}

	/** The cube of a model, created empty when first used. */
	public static Cube of(String catalog) {
		return CUBES.computeIfAbsent(catalog, Cube::new);
	}

	/** The cube of a model, or null when it has never been used. */
	public static Cube find(String catalog) {
		return CUBES.get(catalog);
	}

	/** Drops a cube with its cells and outline. */
	public static void drop(String catalog) {
		CUBES.remove(catalog);
		CubeMetadata.drop(catalog);
	}

	public String getCatalog() {
		return catalog;
	}

	public CubeMetadata metadata() {
		return CubeMetadata.of(catalog);
	}

	/** A row of a select: the members of the selected dimensions and the values of the measures. */
	public static final class Row {
		private final String[] members;
		private final Object[] values;

		Row(String[] members, Object[] values) {
			this.members = members;
			this.values = values;
		}

		public String[] getMembers() {
			return members;
		}

		public Object[] getValues() {
			return values;
		}
	}

	// ------------------------------------------------------------------ cells

	/** Every cell holding a value, ordered by members: key dimension to member, value measure to value. */
	public synchronized List<Map.Entry<SortedMap<String, String>, Map<String, Object>>> cells() {
		List<Map.Entry<SortedMap<String, String>, Map<String, Object>>> list = new ArrayList<>();
		for (Map.Entry<SortedMap<String, String>, Map<String, Object>> e : cells.entrySet()) {
			list.add(new AbstractMap.SimpleImmutableEntry<>(e.getKey(),
					Collections.unmodifiableMap(new TreeMap<>(e.getValue()))));
		}
		list.sort((a, b) -> a.getKey().toString().compareTo(b.getKey().toString()));
		return list;
	}

	/** Sets one measure of one cell; null deletes it (and the cell when it holds nothing else). */
	public synchronized void put(Map<String, String> key, String measure, Object value) {
		metadata().refresh();
		store(key, measure, value);
	}

	private void store(Map<String, String> key, String measure, Object value) {
		SortedMap<String, String> k = outlineKey(key, value != null);
		if (value == null) {
			Map<String, Object> cell = cells.get(k);
			if (cell != null) {
				cell.remove(measure);
				if (cell.isEmpty()) {
					cells.remove(k);
				}
			}
			return;
		}
		dimensions.addAll(k.keySet());
		cells.computeIfAbsent(k, x -> new HashMap<>()).put(measure, normalize(value));
	}

	/** Writes rows of values (one per measure) to the cells of the keys, in order. */
	public synchronized void write(String[] measures, List<Map<String, String>> keys, List<Object[]> values) {
		metadata().refresh();
		for (int r = 0; r < keys.size(); r++) {
			for (int m = 0; m < measures.length; m++) {
				store(keys.get(r), measures[m], values.get(r)[m]);
			}
		}
	}

	/**
	 * The key of a cell written, as the model's outline has it: every dimension one of the model's
	 * (a dimension the key leaves out takes its root member) and, for a value written, every member
	 * one of its dimension's. A cube whose model has no dimensions takes the key as it is.
	 */
	private SortedMap<String, String> outlineKey(Map<String, String> key, boolean checkMembers) {
		CubeMetadata md = metadata();
		Set<String> dims = md.getDimensions();
		TreeMap<String, String> k = new TreeMap<>();
		for (Map.Entry<String, String> e : key.entrySet()) {
			String dim = dims.isEmpty() ? e.getKey() : resolveDimension(e.getKey());
			if (checkMembers && md.hasMembers(dim) && !md.hasMember(dim, e.getValue())) {
				throw new IllegalArgumentException("dimension " + dim + " of cube " + catalog + " has no member " + e.getValue());
			}
			k.put(dim, e.getValue());
		}
		for (String dim : dims) {
			String root = md.getRoot(dim);
			if (!k.containsKey(dim) && root != null) {
				k.put(dim, root);
			}
		}
		return Collections.unmodifiableSortedMap(k);
	}

	private static Object normalize(Object value) {
		if (value instanceof Number && !(value instanceof BigDecimal)) {
			try {
				return new BigDecimal(value.toString());
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("a cube cell cannot hold " + value);
			}
		}
		return value;
	}

	// ------------------------------------------------------------------ names

	/** The dimension a number or short number names; one the model does not have is refused. */
	public synchronized String resolveDimension(String name) {
		String n = name.trim();
		if (dimensions.contains(n)) {
			return n;
		}
		String dim = metadata().resolveDimension(n);
		Set<String> dims = metadata().getDimensions();
		if (!dims.isEmpty() && !dims.contains(dim)) {
			throw new IllegalArgumentException("cube " + catalog + " has no dimension " + n);
		}
		return dim;
	}

	private boolean isDimension(String name) {
		return dimensions.contains(name.trim()) || metadata().isDimension(name);
	}

	/**
	 * Coordinates of a cell reference: {@code dim@member} (or {@code dim.member}) parts separated by
	 * commas; a part without a dimension is a member of the main dimension.
	 */
	private Map<String, String> coordinates(String text, String mainDim) {
		Map<String, String> coords = new LinkedHashMap<>();
		for (String raw : text.split(",")) {
			String part = raw.trim();
			if (part.length() > 1 && (part.charAt(0) == '\'' || part.charAt(0) == '"') && part.charAt(part.length() - 1) == part.charAt(0)) {
				part = part.substring(1, part.length() - 1).trim();
			}
			if (part.isEmpty()) {
				continue;
			}
			int at = part.indexOf('@');
			if (at < 0) {
				int dot = part.indexOf('.');
				if (dot > 0 && (mainDim == null || isDimension(part.substring(0, dot)))) {
					at = dot;
				}
			}
			if (at < 0) {
				if (mainDim == null) {
					throw new IllegalArgumentException("cell reference " + part + " names no dimension (dim@member)");
				}
				coords.put(mainDim, part);
			} else {
				coords.put(resolveDimension(part.substring(0, at)), part.substring(at + 1).trim());
			}
		}
		return coords;
	}

	// ------------------------------------------------------------------ select

	/**
	 * The rows of a select: cells matching the filters (dynamic members worked out), grouped by the
	 * selected dimensions with numeric measures summed, in member order, at most {@code top}.
	 */
	public synchronized List<Row> select(SelectCommandInfo select) {
		metadata().refresh();
		Map<String, Set<String>> filters = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> f : select.getFilters().entrySet()) {
			restrict(filters, resolveDimension(f.getKey()), f.getValue());
		}
		List<String> dims = new ArrayList<>();
		for (String d : select.getDimensions()) {
			dims.add(resolveDimension(d));
		}
		List<String> measures = select.getMeasures();
		Map<List<String>, Object[]> groups = new HashMap<>();
		for (Map.Entry<SortedMap<String, String>, Map<String, Object>> cell : match(filters, 0).entrySet()) {
			List<String> members = new ArrayList<>(dims.size());
			for (String d : dims) {
				members.add(cell.getKey().get(d));
			}
			if (members.contains(null)) {
				continue;
			}
			Object[] acc = groups.computeIfAbsent(members, k -> new Object[measures.size()]);
			for (int i = 0; i < measures.size(); i++) {
				acc[i] = sum(acc[i], cell.getValue().get(measures.get(i)));
			}
		}
		List<Row> rows = new ArrayList<>();
		for (Map.Entry<List<String>, Object[]> g : groups.entrySet()) {
			boolean any = false;
			for (Object v : g.getValue()) {
				any |= v != null;
			}
			if (any) {
				rows.add(new Row(g.getKey().toArray(new String[0]), g.getValue()));
			}
		}
		rows.sort((a, b) -> {
			for (int i = 0; i < a.members.length; i++) {
				int c = a.members[i].compareTo(b.members[i]);
				if (c != 0) {
					return c;
				}
			}
			return 0;
		});
		return select.getTop() > 0 && rows.size() > select.getTop() ? new ArrayList<>(rows.subList(0, select.getTop())) : rows;
	}

	private static void restrict(Map<String, Set<String>> filters, String dim, Collection<String> values) {
		Set<String> old = filters.get(dim);
		Set<String> now = new LinkedHashSet<>(values);
		if (old != null) {
			now.retainAll(old);
		}
		filters.put(dim, now);
	}

	private static Object sum(Object a, Object b) {
		if (b == null) {
			return a;
		}
		if (a == null) {
			return b;
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).add((BigDecimal) b);
		}
		return a;
	}

	/** The cells (stored, and worked out for dynamic members) whose members pass the filters. */
	private Map<SortedMap<String, String>, Map<String, Object>> match(Map<String, Set<String>> filters, int depth) {
		if (depth > MAX_DEPTH) {
			throw new IllegalStateException("dynamic members of cube " + catalog + " refer to themselves: " + filters);
		}
		CubeMetadata md = metadata();
		for (Map.Entry<String, Set<String>> f : filters.entrySet()) {
			String dim = f.getKey();
			Set<String> stored = new LinkedHashSet<>();
			List<String> dynamic = new ArrayList<>();
			for (String m : f.getValue()) {
				if (md.isDynamic(dim, m)) {
					dynamic.add(m);
				} else {
					stored.add(m);
				}
			}
			if (dynamic.isEmpty()) {
				continue;
			}
			Map<SortedMap<String, String>, Map<String, Object>> result = new HashMap<>();
			if (!stored.isEmpty()) {
				result.putAll(match(with(filters, dim, stored), depth + 1));
			}
			for (String d : dynamic) {
				List<AggPair> factors = md.getAggFactors(dim, d);
				Set<String> parts = new LinkedHashSet<>();
				for (AggPair p : factors) {
					if (p.sign() != '~') {
						parts.add(p.getName());
					}
				}
				Map<SortedMap<String, String>, Map<String, Map<String, Object>>> byTarget = new HashMap<>();
				for (Map.Entry<SortedMap<String, String>, Map<String, Object>> e : match(with(filters, dim, parts), depth + 1).entrySet()) {
					byTarget.computeIfAbsent(withMember(e.getKey(), dim, d), k -> new HashMap<>()).put(e.getKey().get(dim), e.getValue());
				}
				for (Map.Entry<SortedMap<String, String>, Map<String, Map<String, Object>>> t : byTarget.entrySet()) {
					Set<String> measures = new LinkedHashSet<>();
					for (Map<String, Object> v : t.getValue().values()) {
						measures.addAll(v.keySet());
					}
					Map<String, Object> folded = new HashMap<>();
					for (String measure : measures) {
						Object acc = null;
						for (AggPair p : factors) {
							Map<String, Object> child = t.getValue().get(p.getName());
							acc = fold(acc, p.sign(), child == null ? null : child.get(measure));
						}
						if (acc != null) {
							folded.put(measure, acc);
						}
					}
					if (!folded.isEmpty()) {
						result.put(t.getKey(), folded);
					}
				}
			}
			return result;
		}
		Map<SortedMap<String, String>, Map<String, Object>> result = new HashMap<>();
		for (Map.Entry<SortedMap<String, String>, Map<String, Object>> cell : cells.entrySet()) {
			if (matches(cell.getKey(), filters)) {
				result.put(cell.getKey(), cell.getValue());
			}
		}
		return result;
	}

	private static Map<String, Set<String>> with(Map<String, Set<String>> filters, String dim, Set<String> values) {
		Map<String, Set<String>> copy = new LinkedHashMap<>(filters);
		copy.put(dim, values);
		return copy;
	}

	private static SortedMap<String, String> withMember(Map<String, String> key, String dim, String member) {
		TreeMap<String, String> k = new TreeMap<>(key);
		k.put(dim, member);
		return Collections.unmodifiableSortedMap(k);
	}

	private static boolean matches(Map<String, String> key, Map<String, Set<String>> filters) {
		for (Map.Entry<String, Set<String>> f : filters.entrySet()) {
			String m = key.get(f.getKey());
			if (m == null || !f.getValue().contains(m)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Folds one child value into a parent's: {@code +} adds, {@code -} subtracts, {@code *},
	 * {@code /} and {@code %} (divided, times 100) apply to what was folded so far (nothing before
	 * them, or dividing by 0: left out), {@code ~} and empty or non-numeric values are left out.
	 */
	private static Object fold(Object acc, char sign, Object value) {
		if (sign == '~' || !(value instanceof Number)) {
			return acc;
		}
		BigDecimal v = FelExpression.number(value);
		BigDecimal a = (BigDecimal) acc;
		switch (sign) {
			case '+':
				return a == null ? v : a.add(v);
			case '-':
				return a == null ? v.negate() : a.subtract(v);
			case '*':
				return a == null ? null : a.multiply(v);
			case '%':
				return a == null || v.signum() == 0 ? a
						: a.divide(v, MathContext.DECIMAL128).multiply(BigDecimal.valueOf(100));
			default:
				return a == null || v.signum() == 0 ? a : a.divide(v, MathContext.DECIMAL128);
		}
	}

	/** One measure of the cell with exactly these members (worked out when a member is dynamic). */
	private Object read(Map<String, String> key, String measure) {
		CubeMetadata md = metadata();
		boolean dynamic = false;
		for (Map.Entry<String, String> e : key.entrySet()) {
			dynamic |= md.isDynamic(e.getKey(), e.getValue());
		}
		if (!dynamic) {
			Map<String, Object> cell = cells.get(key instanceof SortedMap ? key : new TreeMap<>(key));
			return cell == null ? null : cell.get(measure);
		}
		Map<String, Set<String>> filters = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : key.entrySet()) {
			filters.put(e.getKey(), Collections.singleton(e.getValue()));
		}
		Object total = null;
		for (Map<String, Object> cell : match(filters, 0).values()) {
			total = sum(total, cell.get(measure));
		}
		return total;
	}

	// ------------------------------------------------------------------ compute

	/** Runs the levels of a batch in order, the commands of a level one after another. */
	public synchronized void compute(BatchCommandInfo batch) {
		for (Level level : batch.getLevels()) {
			for (ComputingCommandInfo command : level.getCommands()) {
				compute(command);
			}
		}
	}

	/**
	 * Runs a computing command: every item is worked out on the cube as it was before the command,
	 * then the results are written (a null result clears the cell's measure).
	 */
	public synchronized void compute(ComputingCommandInfo command) {
		metadata().refresh();
		String measure = blank(command.getMainMeaName()) ? DEFAULT_MEASURE : command.getMainMeaName();
		String mainDim = blank(command.getMainDimName()) ? null : resolveDimension(command.getMainDimName());
		Map<String, Set<String>> filters = new LinkedHashMap<>();
		for (DimensionFilterItem f : command.getFilter()) {
			restrict(filters, resolveDimension(f.getName()), f.getValues());
		}
		Map<SortedMap<String, String>, Object> results = new LinkedHashMap<>();
		for (ExpressionItem item : command.getExpressionItems()) {
			if (item instanceof AggExpressionItem) {
				aggregate((AggExpressionItem) item, mainDim, filters, measure, results);
			} else if (item instanceof AbstractLambdaExpressionItem) {
				lambda((AbstractLambdaExpressionItem) item, mainDim, filters, measure, results);
			} else {
				throw new IllegalArgumentException("cube cannot compute item " + item);
			}
		}
		for (Map.Entry<SortedMap<String, String>, Object> r : results.entrySet()) {
			store(r.getKey(), measure, r.getValue());
		}
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/**
	 * A lambda item: the cells written are those of the scope whose members agree with the left
	 * side. They are found from the cells the expression reads (each reference taken relative to a
	 * cell written: its own members, with the reference's members put in; dynamic members worked
	 * out) and from the cells already there; a dimension that a reference fixes but the left side
	 * does not takes the scope's members (every member in the cube when the scope has none for it).
	 */
	private void lambda(AbstractLambdaExpressionItem item, String mainDim, Map<String, Set<String>> filters, String measure,
			Map<SortedMap<String, String>, Object> results) {
		Function<String, Map<String, String>> coords = text -> coordinates(text, mainDim);
		LambdaExpression expression = item.compile(coords);
		Map<String, String> left = coords.apply(item.getExpressLeft() == null ? "" : item.getExpressLeft());
		if (left.isEmpty()) {
			throw new IllegalArgumentException("lambda item " + item + " writes no cell");
		}
		Map<String, Set<String>> free = new LinkedHashMap<>(filters);
		free.keySet().removeAll(left.keySet());
		Set<SortedMap<String, String>> targets = new LinkedHashSet<>();
		for (SortedMap<String, String> key : cells.keySet()) {
			if (agrees(key, left) && matches(key, free)) {
				targets.add(key);
			}
		}
		for (Map<String, String> ref : expression.references()) {
			Map<String, Set<String>> pattern = new LinkedHashMap<>(free);
			pattern.keySet().removeAll(ref.keySet());
			for (Map.Entry<String, String> e : ref.entrySet()) {
				pattern.put(e.getKey(), Collections.singleton(e.getValue()));
			}
			for (Map.Entry<String, String> e : left.entrySet()) {
				if (!ref.containsKey(e.getKey())) {
					pattern.put(e.getKey(), Collections.singleton(e.getValue()));
				}
			}
			List<String> open = new ArrayList<>();
			for (String d : ref.keySet()) {
				if (!left.containsKey(d)) {
					open.add(d);
				}
			}
			for (SortedMap<String, String> key : match(pattern, 0).keySet()) {
				TreeMap<String, String> base = new TreeMap<>(key);
				base.putAll(left);
				expand(base, open, 0, filters, targets);
			}
		}
		if (expression.references().isEmpty()) {
			// a constant writes the one cell that the left side and the scope fix (one member of
			// every dimension of the model), whether it is there or not
			TreeMap<String, String> fixed = new TreeMap<>(left);
			for (Map.Entry<String, Set<String>> f : free.entrySet()) {
				if (f.getValue().size() == 1) {
					fixed.put(f.getKey(), f.getValue().iterator().next());
				}
			}
			if (fixed.keySet().containsAll(metadata().getDimensions())) {
				targets.add(Collections.unmodifiableSortedMap(fixed));
			}
		}
		for (SortedMap<String, String> target : targets) {
			Object value = expression.evaluate(ref -> {
				TreeMap<String, String> source = new TreeMap<>(target);
				source.putAll(ref);
				return read(source, measure);
			});
			results.put(target, value);
		}
	}

	private void expand(TreeMap<String, String> base, List<String> open, int i, Map<String, Set<String>> filters,
			Set<SortedMap<String, String>> targets) {
		if (i == open.size()) {
			targets.add(Collections.unmodifiableSortedMap(new TreeMap<>(base)));
			return;
		}
		String dim = open.get(i);
		Set<String> choices = filters.containsKey(dim) ? filters.get(dim) : membersOf(dim);
		for (String m : choices) {
			base.put(dim, m);
			expand(base, open, i + 1, filters, targets);
		}
	}

	private Set<String> membersOf(String dim) {
		Set<String> members = new TreeSet<>();
		for (SortedMap<String, String> key : cells.keySet()) {
			String m = key.get(dim);
			if (m != null) {
				members.add(m);
			}
		}
		return members;
	}

	private static boolean agrees(Map<String, String> key, Map<String, String> coords) {
		for (Map.Entry<String, String> e : coords.entrySet()) {
			if (!e.getValue().equals(key.get(e.getKey()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An aggregation item: for every combination of the other dimensions in the scope that has a
	 * cell of the parent or of one of its children, the parent's cell gets the fold of its
	 * children's values (see {@link #fold}).
	 */
	private void aggregate(AggExpressionItem item, String mainDim, Map<String, Set<String>> filters, String measure,
			Map<SortedMap<String, String>, Object> results) {
		if (mainDim == null) {
			throw new IllegalArgumentException("aggregation " + item + " needs the command's main dimension");
		}
		Map<String, String> left = coordinates(item.getExpressLeft(), mainDim);
		String parent = left.get(mainDim);
		if (parent == null) {
			throw new IllegalArgumentException("aggregation " + item + " writes no member of " + mainDim);
		}
		Map<String, Set<String>> others = new LinkedHashMap<>(filters);
		others.keySet().removeAll(left.keySet());
		Set<String> members = new LinkedHashSet<>();
		members.add(parent);
		for (AggPair p : item.getExpressRight()) {
			members.add(p.getName());
		}
		Map<String, Set<String>> pattern = new LinkedHashMap<>(others);
		for (Map.Entry<String, String> e : left.entrySet()) {
			pattern.put(e.getKey(), Collections.singleton(e.getValue()));
		}
		pattern.put(mainDim, members);
		Set<SortedMap<String, String>> groups = new LinkedHashSet<>();
		for (SortedMap<String, String> key : match(pattern, 0).keySet()) {
			TreeMap<String, String> g = new TreeMap<>(key);
			g.putAll(left);
			groups.add(Collections.unmodifiableSortedMap(g));
		}
		for (SortedMap<String, String> g : groups) {
			Object acc = null;
			for (AggPair p : item.getExpressRight()) {
				acc = fold(acc, p.sign(), read(withMember(g, mainDim, p.getName()), measure));
			}
			results.put(g, acc);
		}
	}

}
