package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.engine.Cube;
import kd.bos.olap.metadata.CubeMetadata;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Tuple;

/**
 * The model's multidimensional database (one cube per model, named by the model's number): its
 * outline (members with their parents, aggregation operators, storage types and aggregation
 * factors, org piecewises of versioned rate scenarios) and questions about its data. A model gets
 * its cube when its first member is created. Dimensions are named by number or short number.
 * <p>
 * A member the outline reads from the model's member rows keeps its row's parent and operator when
 * something is declared on it here (a storage type, an aggregation factor).
 */
public class OlapServiceHelper {

	private OlapServiceHelper() {
	}

	private static CubeMetadata outline(String modelNumber) {
		// Cube.of comes first so that the model's cube exists before its outline is opened.
		Cube.of(modelNumber);
		return CubeMetadata.of(modelNumber);
	}

	/**
	 * Makes sure the outline has the member: one the member rows hold is taken as they hold it
	 * (the rows are read again first), any other is created as a top member.
	 */
	public static void createMember(String modelNumber, String dimNumber, String memberNumber) {
		CubeMetadata md = outline(modelNumber);
		// The member rows are read again, so a member just saved there is found and keeps its
		// row's parent and operator.
		md.refresh();
		String dim = md.resolveDimension(dimNumber);
		if (!md.hasMember(dim, memberNumber)) {
			// No parent and no operator: only a member the rows do not hold becomes a top member.
			md.createMember(dim, memberNumber, null, null);
		}
	}

	/**
	 * Creates (or moves) a member under a parent (null for a top member) with its aggregation
	 * operator (the member rows' code: 1 +, 2 -, 3 *, 4 /, 5 ~).
	 */
	public static void createMember(String modelNumber, String dimNumber, String memberNumber, int aggOprt,
			String parentNumber) {
		CubeMetadata md = outline(modelNumber);
		// A blank parent number counts as none and makes a top member.
		String parent = parentNumber == null || parentNumber.trim().isEmpty() ? null : parentNumber;
		md.createMember(md.resolveDimension(dimNumber), memberNumber, parent, String.valueOf(aggOprt));
	}

	/** Creates members, each (number, aggregation operator, parent number), in order. */
	public static void batchCreateDimensionMembers(String modelNumber, String dimNumber,
			List<Tuple<String, Integer, String>> members) {
		for (Tuple<String, Integer, String> member : members) {
			// A member without an operator is created with 1 (+).
			createMember(modelNumber, dimNumber, member.p1, member.p2 == null ? 1 : member.p2, member.p3);
		}
	}

	/** Makes sure the outline has the members, as the member rows hold them (see createMember). */
	public static void batchCreateDimensionMembers(String modelNumber, String dimNumber, String[] memberNumbers) {
		for (String number : memberNumbers) {
			createMember(modelNumber, dimNumber, number);
		}
	}

	/** Takes a member out of the outline (its cells stay in the cube). */
	public static void dropDimensionMember(String modelNumber, String dimNumber, String memberNumber) {
		CubeMetadata md = outline(modelNumber);
		md.dropMember(md.resolveDimension(dimNumber), memberNumber);
	}

	/** Sets whether a member keeps its own cells or is worked out when read. */
	public static void alterMemberStorageType(String modelNumber, String dimNumber, String memberNumber,
			MemberStorageTypes storageType) {
		CubeMetadata md = outline(modelNumber);
		String dim = md.resolveDimension(dimNumber);
		// Declared as it stands first, so that setting the storage type does not lose the member's
		// parent or operator.
		keepPlace(md, dim, memberNumber);
		md.setStorageType(dim, memberNumber, storageType);
	}

	/** Lets a member fold from another one with an operator (code 1 to 5, see createMember). */
	public static void createAggFactor(String modelNumber, String dimNumber, String factorNumber, int aggOprt,
			String memberNumber) {
		List<AggFactorMetadataItem> factors = new ArrayList<>(1);
		factors.add(new AggFactorMetadataItem(factorNumber, String.valueOf(aggOprt)));
		createAggFactor(modelNumber, dimNumber, memberNumber, factors);
	}

	/** Stops a member folding from another one. */
	public static void dropAggFactor(String modelNumber, String dimNumber, String factorNumber, int aggOprt,
			String memberNumber) {
		List<AggFactorMetadataItem> factors = new ArrayList<>(1);
		factors.add(new AggFactorMetadataItem(factorNumber, String.valueOf(aggOprt)));
		dropAggFactor(modelNumber, dimNumber, memberNumber, factors);
	}

	/** Lets a member fold from the factors' members (a factor already there is replaced). */
	public static void createAggFactor(String modelNumber, String dimNumber, String memberNumber,
			List<AggFactorMetadataItem> factors) {
		CubeMetadata md = outline(modelNumber);
		String dim = md.resolveDimension(dimNumber);
		// As with the storage type, the member keeps its place before factors are added to it.
		keepPlace(md, dim, memberNumber);
		md.addAggFactors(dim, memberNumber, factors);
	}

	/** Stops a member folding from the factors' members. */
	public static void dropAggFactor(String modelNumber, String dimNumber, String memberNumber,
			List<AggFactorMetadataItem> factors) {
		CubeMetadata md = outline(modelNumber);
		md.dropAggFactors(md.resolveDimension(dimNumber), memberNumber, factors);
	}

	/** Declares a member as the outline knows it now, so that a further declaration keeps its place. */
	private static void keepPlace(CubeMetadata md, String dim, String member) {
		// The rows are read again first, so the parent and operator declared are the current ones.
		md.refresh();
		// A member the outline lacks is not declared here and is left to the call that follows.
		if (md.hasMember(dim, member)) {
			md.createMember(dim, member, md.getParent(dim, member), md.getAggOprt(dim, member));
		}
	}

	/** Whether the cube holds any cell of one of the members of the dimension. */
	public static boolean hasOlapData(String modelNumber, List<String> memberNumbers, String dimNumber) {
		return !membersWithData(modelNumber, dimNumber, memberNumbers).isEmpty();
	}

	/** For each member, whether the cube holds any cell of it in the dimension. */
	public static Map<String, Boolean> judgeExistMDDataByMember(String modelNumber, String dimNumber,
			Set<String> memberNumbers) {
		Set<String> withData = membersWithData(modelNumber, dimNumber, memberNumbers);
		Map<String, Boolean> result = new LinkedHashMap<>();
		// Every member asked about gets an entry, in the order the given set yields them.
		for (String member : memberNumbers) {
			result.put(member, withData.contains(member));
		}
		return result;
	}

	private static Set<String> membersWithData(String modelNumber, String dimNumber, Collection<String> members) {
		Set<String> found = new HashSet<>();
		Cube cube = Cube.find(modelNumber);
		// With no cube or no members asked about, no member has data.
		if (cube == null || members == null || members.isEmpty()) {
			return found;
		}
		String dim = cube.resolveDimension(dimNumber);
		// Every cell of the cube is scanned, so the time grows with the cube's size, not with the
		// number of members asked about.
		for (Map.Entry<SortedMap<String, String>, Map<String, Object>> cell : cube.cells()) {
			// A cell key maps dimension to member; a cell without this dimension is passed over.
			String member = cell.getKey().get(dim);
			if (member != null && members.contains(member)) {
				found.add(member);
			}
		}
		return found;
	}

	/** Whether the model has a cube. */
	public static boolean isExistCube(String modelNumber) {
		return Cube.find(modelNumber) != null;
	}

	/** Drops the model's cube with its cells and outline. */
	public static void dropCubeSchemes(String modelNumber) {
		Cube.drop(modelNumber);
	}

	/**
	 * Creates the org piecewise of a versioned rate scenario member: its rates are taken, per org
	 * and segment of time, from the quoted scenario member.
	 */
	public static void createOrgPiecewise(String modelNumber, String memberNumber, String quoteNumber) {
		outline(modelNumber).createOrgPiecewise(memberNumber, quoteNumber);
	}

	/**
	 * Whether the member has an org piecewise; the dimension names the member's dimension (the
	 * scenario), whose members each have at most one.
	 */
	public static boolean findOrgPiecewise(String modelNumber, String dimNumber, String memberNumber) {
		return outline(modelNumber).hasOrgPiecewise(memberNumber);
	}

	/**
	 * Puts orgs into the point scope of a member's org piecewise: the scope is given as (dimension,
	 * members) pairs, a member's number or a collection of them; its orgs are the Entity pair's.
	 */
	public static void addOrgPointScope(String modelNumber, String memberNumber, PairList<String, Object> scope) {
		outline(modelNumber).addOrgPointScope(memberNumber, scopeOrgs(scope));
	}

	/** Takes the orgs of a point scope (see addOrgPointScope) out of a member's org piecewise. */
	public static void removePointScope(String modelNumber, String memberNumber, PairList<String, Object> scope) {
		outline(modelNumber).removeOrgPointScope(memberNumber, scopeOrgs(scope));
	}

	/**
	 * Drops the rate orgs of a member's org piecewise that the model no longer has: the point scope
	 * keeps only orgs of the Entity dimension's members.
	 */
	public static void dropRateOrgPointScope(String modelNumber, String memberNumber) {
		CubeMetadata md = outline(modelNumber);
		Set<String> orgs = new HashSet<>();
		for (kd.fi.bcm.common.cache.IDNumberTreeNode node : kd.fi.bcm.common.cache.MemberReader
				.getAllNodeByDimNum(kd.fi.bcm.common.PresetConstant.ENTITY_DIM, modelNumber)) {
			orgs.add(node.getNumber());
		}
		// Taken as a copy, so removeAll does not act on what the outline returns.
		Set<String> stale = new HashSet<>(md.getOrgPointScope(memberNumber));
		stale.removeAll(orgs);
		md.removeOrgPointScope(memberNumber, stale);
	}

	private static List<String> scopeOrgs(PairList<String, Object> scope) {
		List<String> numbers = new ArrayList<>();
		for (Pair<String, Object> pair : scope) {
			// Only pairs of the Entity dimension that carry a value give orgs; other dimensions
			// are ignored.
			if (!kd.fi.bcm.common.PresetConstant.ENTITY_DIM.equals(pair.p1) || pair.p2 == null) {
				continue;
			}
			// A collection adds each of its elements as text; any other value adds itself.
			if (pair.p2 instanceof Collection) {
				for (Object org : (Collection<?>) pair.p2) {
					numbers.add(String.valueOf(org));
				}
			} else {
				numbers.add(pair.p2.toString());
			}
		}
		return numbers;
	}

	/** Takes a member out of the outline and clears every cell of it. */
	public static void dropDimensionMemberForce(String modelNumber, String dimNumber, String memberNumber) {
		Cube cube = Cube.find(modelNumber);
		if (cube != null) {
			String dim = cube.resolveDimension(dimNumber);
			for (Map.Entry<SortedMap<String, String>, Map<String, Object>> cell : cube.cells()) {
				if (memberNumber.equals(cell.getKey().get(dim))) {
					// Every measure of the member's cells is set to null, because dropping the
					// member from the outline alone leaves its cells in the cube.
					for (String measure : cell.getValue().keySet()) {
						cube.put(cell.getKey(), measure, null);
					}
				}
			}
		}
		// The member is dropped from the outline even when the model has no cube.
		dropDimensionMember(modelNumber, dimNumber, memberNumber);
	}

	/**
	 * Writes the changed rows of a cell set to the cube, laid out as the save command says (a null
	 * value clears the cell's measure). The host may save in the background when asked (async); the
	 * stand-in always saves at once.
	 */
	public static void saveData(kd.bos.olap.dataSources.SaveCommandInfo info, kd.bos.olap.common.CellSet cells,
			String modelNumber, boolean async) {
		// Makes sure the model has its cube before the writer opens a connection to it.
		Cube.of(modelNumber);
		cells.Save(new OlapCommand(new OlapConnection(modelNumber), info).CreateWriter());
	}

	/** The rows of a cube query: one per combination of the selected dimensions' members, measures summed. */
	public static MDResultSet queryData(SQLBuilder sql) {
		return new MDResultSet(select(sql));
	}

	/** The rows of a cube query, to be read one after another. */
	public static MDResultSetReader queryDataReader(SQLBuilder sql) {
		return new MDResultSetReader(select(sql));
	}

	private static List<Row> select(SQLBuilder sql) {
		SelectCommandInfo select = new SelectCommandInfo();
		select.addDims(sql.getSelectFields().toArray(new String[0]));
		select.addMeasures(sql.getMeasures().toArray(new String[0]));
		for (Pair<String, String[]> filter : sql.getFilters()) {
			select.addFilter(filter.p1, filter.p2);
		}
		// The catalog names the cube, that is, the model's number.
		OlapDataReader reader = new OlapCommand(new OlapConnection(sql.getCatalog()), select).ExecuteReader();
		List<String> measures = sql.getMeasures();
		List<String> dims = sql.getSelectFields();
		// One values array is reused for every row; each row copies what it needs into its own
		// map.
		Object[] values = new Object[reader.getFieldCount()];
		List<Row> rows = new ArrayList<>();
		while (reader.next()) {
			reader.getValues(values);
			Map<String, Object> row = new LinkedHashMap<>();
			for (int i = 0; i < dims.size(); i++) {
				// The reader puts measures before dimensions. With measures [amount] and dims
				// [Entity, Account], values[0] is amount, values[1] Entity and values[2] Account.
				row.put(dims.get(i), values[measures.size() + i]);
			}
			for (int i = 0; i < measures.size(); i++) {
				row.put(measures.get(i), values[i]);
			}
			rows.add(new Row(row));
		}
		return rows;
	}
}
