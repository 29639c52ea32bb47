package kd.bos.olap.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggPair;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in of the host's cube outline (metadata) of one cube: its dimensions with their short
 * numbers, and the members of each dimension with their parent, aggregation operator, storage type
 * and aggregation factors. It is built from two sources:
 * <ul>
 * <li>what callers declare here (dimensions, members, storage types, factors), as the host's
 * metadata services do when members are saved; declared values win;</li>
 * <li>the model's member rows: entity {@code bcm_dimension} of the model whose number is the
 * cube's name (fields number, shortnumber, membermodel), read again when a name is not found, and
 * per dimension the member entity it names (fields number, parent.number, aggoprt), read when
 * needed and again after {@link #refresh()} (the cube refreshes at every command).</li>
 * </ul>
 * A member declared {@link MemberStorageTypes#DynamicCalc} is worked out when read: the fold of
 * its aggregation factors or, without any, of its children with their operators.
 * <p>
 * A versioned rate scenario member may also have an org piecewise: the member it takes its rates
 * from and the orgs in its scope (kept here; reading cells does not use it).
 */
public final class CubeMetadata {

	private static final Log LOG = LogFactory.getLog(CubeMetadata.class);
	private static final Map<String, CubeMetadata> ALL = new ConcurrentHashMap<>();

	private static final class Member {
		private String parent;
		private String aggOprt;
		private MemberStorageTypes storageType = MemberStorageTypes.Stored;
		private final List<AggFactorMetadataItem> factors = new ArrayList<>();
	}

	private static final class Piecewise {
		private String source;
		private final Set<String> orgs = new LinkedHashSet<>();
	}

	private final Map<String, Piecewise> piecewises = new LinkedHashMap<>();
	private final String catalog;
	private final Map<String, String> shortNumbers = new LinkedHashMap<>();
	private final Map<String, Map<String, Member>> members = new LinkedHashMap<>();
	private Map<String, String[]> rowDimensions;
	private final Map<String, Map<String, String[]>> rowMembers = new HashMap<>();

	private CubeMetadata(String catalog) {
		this.catalog = catalog;
	}

	/** The outline of a cube (created empty when first asked for). */
	public static CubeMetadata of(String catalog) {
		return ALL.computeIfAbsent(catalog, CubeMetadata::new);
	}

	/** Forgets the outline of a cube. */
	public static void drop(String catalog) {
		ALL.remove(catalog);
	}

	public String getCatalog() {
		return catalog;
	}

	/** Forgets the member rows read so far; they are read again when next needed. */
	public synchronized void refresh() {
		rowMembers.clear();
	}

	/** Declares a dimension and its short number (null for none). */
	public synchronized void addDimension(String dimension, String shortNumber) {
		shortNumbers.put(dimension, shortNumber);
		members.computeIfAbsent(dimension, k -> new LinkedHashMap<>());
	}

	/** The dimensions declared or in the model's rows. */
	public synchronized Set<String> getDimensions() {
		Set<String> dims = new LinkedHashSet<>(members.keySet());
		dims.addAll(rowDimensions(false).keySet());
		return dims;
	}

	/** Whether the name is a dimension's number or short number. */
	public synchronized boolean isDimension(String name) {
		String n = name.trim();
		return find(n, false) != null || find(n, true) != null;
	}

	/** The dimension a number or short number names; an unknown name is returned as it is. */
	public synchronized String resolveDimension(String name) {
		if (name == null) {
			return null;
		}
		String n = name.trim();
		String r = find(n, false);
		if (r == null) {
			r = find(n, true);
		}
		return r == null ? n : r;
	}

	private String find(String name, boolean reread) {
		Map<String, String[]> rows = rowDimensions(reread);
		if (members.containsKey(name) || rows.containsKey(name)) {
			return name;
		}
		for (Map.Entry<String, String> e : shortNumbers.entrySet()) {
			if (name.equals(e.getValue())) {
				return e.getKey();
			}
		}
		for (Map.Entry<String, String[]> e : rows.entrySet()) {
			if (name.equals(e.getValue()[0]) && !shortNumbers.containsKey(e.getKey())) {
				return e.getKey();
			}
		}
		return null;
	}

	/** Declares a member under a parent (null for a top member) with its aggregation operator. */
	public synchronized void createMember(String dimension, String member, String parent, String aggOprt) {
		AggPair.sign(aggOprt);
		Member m = declared(dimension, member);
		m.parent = parent;
		m.aggOprt = aggOprt;
	}

	/** Removes a declared member (its cells stay in the cube). */
	public synchronized void dropMember(String dimension, String member) {
		Map<String, Member> dim = members.get(dimension);
		if (dim != null) {
			dim.remove(member);
		}
	}

	/**
	 * Whether the dimension has the member: declared, in the rows, or (orgs) the virtual member of
	 * an org under its parent that the cube keeps besides the rows ("parent_org", e.g. G01_E01).
	 */
	public synchronized boolean hasMember(String dimension, String member) {
		if (declaredOrNull(dimension, member) != null || rowMembers(dimension).containsKey(member)) {
			return true;
		}
		String[] dim = rowDimensions(false).get(dimension);
		if (dim != null && "bcm_entitymembertree".equals(dim[1])) {
			for (Map.Entry<String, String[]> e : rowMembers(dimension).entrySet()) {
				if (member.equals(e.getValue()[0] + "_" + e.getKey())) {
					return true;
				}
			}
		}
		return false;
	}

	/** Whether a dimension has any member, declared or in the rows. */
	public synchronized boolean hasMembers(String dimension) {
		return members.containsKey(dimension) && !members.get(dimension).isEmpty() || !rowMembers(dimension).isEmpty();
	}

	/** The root member of a dimension: its top member of the dimension's number, else its first top member. */
	public synchronized String getRoot(String dimension) {
		if (hasMember(dimension, dimension) && getParent(dimension, dimension) == null) {
			return dimension;
		}
		for (Map.Entry<String, String[]> e : rowMembers(dimension).entrySet()) {
			if (e.getValue()[0] == null) {
				return e.getKey();
			}
		}
		return null;
	}

	public synchronized String getParent(String dimension, String member) {
		Member m = declaredOrNull(dimension, member);
		if (m != null) {
			return m.parent;
		}
		String[] row = rowMembers(dimension).get(member);
		return row == null ? null : row[0];
	}

	/** The children of a member: declared ones in the order declared, then those of the rows. */
	public synchronized List<String> getChildren(String dimension, String member) {
		List<String> children = new ArrayList<>();
		Map<String, Member> dim = members.get(dimension);
		if (dim != null) {
			for (Map.Entry<String, Member> e : dim.entrySet()) {
				if (member.equals(e.getValue().parent)) {
					children.add(e.getKey());
				}
			}
		}
		for (Map.Entry<String, String[]> e : rowMembers(dimension).entrySet()) {
			if (member.equals(e.getValue()[0]) && declaredOrNull(dimension, e.getKey()) == null) {
				children.add(e.getKey());
			}
		}
		return children;
	}

	/** The aggregation operator of a member (declared, else its row's), null when none is known. */
	public synchronized String getAggOprt(String dimension, String member) {
		Member m = declaredOrNull(dimension, member);
		if (m != null) {
			return m.aggOprt;
		}
		String[] row = rowMembers(dimension).get(member);
		return row == null ? null : row[1];
	}

	/**
	 * Creates the org piecewise of a member (a versioned rate scenario): the member whose rates it
	 * takes (its source) and, per org, the segments of time it holds; an existing one keeps its
	 * orgs and gets the new source.
	 */
	public synchronized void createOrgPiecewise(String member, String source) {
		piecewises.computeIfAbsent(member, k -> new Piecewise()).source = source;
	}

	public synchronized boolean hasOrgPiecewise(String member) {
		return piecewises.containsKey(member);
	}

	/** The source of a member's org piecewise, null when it has none. */
	public synchronized String getOrgPiecewiseSource(String member) {
		Piecewise p = piecewises.get(member);
		return p == null ? null : p.source;
	}

	/** Adds orgs to the scope of a member's org piecewise (created without a source if missing). */
	public synchronized void addOrgPointScope(String member, java.util.Collection<String> orgs) {
		piecewises.computeIfAbsent(member, k -> new Piecewise()).orgs.addAll(orgs);
	}

	/** Takes orgs out of the scope of a member's org piecewise. */
	public synchronized void removeOrgPointScope(String member, java.util.Collection<String> orgs) {
		Piecewise p = piecewises.get(member);
		if (p != null) {
			p.orgs.removeAll(orgs);
		}
	}

	/** The orgs in the scope of a member's org piecewise, in the order added. */
	public synchronized Set<String> getOrgPointScope(String member) {
		Piecewise p = piecewises.get(member);
		return p == null ? new LinkedHashSet<>() : new LinkedHashSet<>(p.orgs);
	}

	public synchronized void setStorageType(String dimension, String member, MemberStorageTypes storageType) {
		declared(dimension, member).storageType = storageType;
	}

	public synchronized MemberStorageTypes getStorageType(String dimension, String member) {
		Member m = declaredOrNull(dimension, member);
		return m == null ? MemberStorageTypes.Stored : m.storageType;
	}

	/** Adds aggregation factors to a member (a factor naming a member already there replaces it). */
	public synchronized void addAggFactors(String dimension, String member, List<AggFactorMetadataItem> factors) {
		List<AggFactorMetadataItem> list = declared(dimension, member).factors;
		for (AggFactorMetadataItem f : factors) {
			list.removeIf(old -> old.getMemberName().equals(f.getMemberName()));
			list.add(f);
		}
	}

	/** Removes the factors of a member that name the same members as the given ones. */
	public synchronized void dropAggFactors(String dimension, String member, List<AggFactorMetadataItem> factors) {
		Member m = declaredOrNull(dimension, member);
		if (m != null) {
			for (AggFactorMetadataItem f : factors) {
				m.factors.removeIf(old -> old.getMemberName().equals(f.getMemberName()));
			}
		}
	}

	/** What a member folds from: its aggregation factors, or else its children with their operators. */
	public synchronized List<AggPair> getAggFactors(String dimension, String member) {
		List<AggPair> pairs = new ArrayList<>();
		Member m = declaredOrNull(dimension, member);
		if (m != null && !m.factors.isEmpty()) {
			for (AggFactorMetadataItem f : m.factors) {
				pairs.add(new AggPair(f.getMemberName(), f.getAggOprt()));
			}
			return pairs;
		}
		for (String child : getChildren(dimension, member)) {
			Member c = declaredOrNull(dimension, child);
			pairs.add(new AggPair(child, c != null ? c.aggOprt : rowMembers(dimension).get(child)[1]));
		}
		return pairs;
	}

	/** Whether a member is worked out when read: declared dynamic, with something to fold. */
	public synchronized boolean isDynamic(String dimension, String member) {
		Member m = declaredOrNull(dimension, member);
		return m != null && m.storageType == MemberStorageTypes.DynamicCalc && !getAggFactors(dimension, member).isEmpty();
	}

	private Member declared(String dimension, String member) {
		return members.computeIfAbsent(dimension, k -> new LinkedHashMap<>()).computeIfAbsent(member, k -> new Member());
	}

	private Member declaredOrNull(String dimension, String member) {
		Map<String, Member> dim = members.get(dimension);
		return dim == null ? null : dim.get(member);
	}

	// ------------------------------------------------------------------ the model's rows

	/** Dimension rows: number to {short number, member entity}; read once, or again when asked. */
	private Map<String, String[]> rowDimensions(boolean reread) {
		if (rowDimensions != null && !reread) {
			return rowDimensions;
		}
		Map<String, String[]> dims = new LinkedHashMap<>();
		if (hasTable("bcm_dimension")) {
			try {
				DynamicObjectCollection rows = QueryServiceHelper.query("bcm_dimension", "number,shortnumber,membermodel",
						new QFilter[]{new QFilter("model.number", "=", catalog)});
				for (DynamicObject d : rows) {
					String number = d.getString("number");
					if (number != null && !number.isEmpty()) {
						dims.put(number, new String[]{d.getString("shortnumber"), d.getString("membermodel")});
					}
				}
			} catch (RuntimeException e) {
				LOG.warn("cube " + catalog + ": dimension rows not read: " + e.getMessage());
			}
		}
		rowDimensions = dims;
		return dims;
	}

	/** Member rows of a dimension: number to {parent number, aggregation operator}. */
	private Map<String, String[]> rowMembers(String dimension) {
		Map<String, String[]> cached = rowMembers.get(dimension);
		if (cached != null) {
			return cached;
		}
		Map<String, String[]> result = new LinkedHashMap<>();
		rowMembers.put(dimension, result);
		String[] dim = rowDimensions(false).get(dimension);
		String entity = dim == null ? null : dim[1];
		if (entity == null || entity.isEmpty() || !hasTable(entity)) {
			return result;
		}
		QFilter model = new QFilter("model.number", "=", catalog);
		DynamicObjectCollection rows;
		try {
			rows = QueryServiceHelper.query(entity, "number,parent.number,aggoprt",
					new QFilter[]{model, new QFilter("dimension.number", "=", dimension)});
		} catch (RuntimeException e) {
			try {
				rows = QueryServiceHelper.query(entity, "number,parent.number,aggoprt", new QFilter[]{model});
			} catch (RuntimeException e2) {
				LOG.warn("cube " + catalog + ": member rows of " + dimension + " (" + entity + ") not read: " + e2.getMessage());
				return result;
			}
		}
		for (DynamicObject row : rows) {
			String number = row.getString("number");
			if (number == null || number.isEmpty()) {
				continue;
			}
			String parent = row.getString("parent.number");
			String aggOprt = row.getString("aggoprt");
			try {
				AggPair.sign(aggOprt);
			} catch (IllegalArgumentException e) {
				aggOprt = null;
			}
			result.put(number, new String[]{parent == null || parent.isEmpty() ? null : parent, aggOprt});
		}
		return result;
	}

	private static boolean hasTable(String entity) {
		return !DB.getColumnNames(null, "t_" + entity).isEmpty();
	}
}
