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
import kd.bos.olap.engine.Cube;
import kd.bos.olap.metadata.CubeMetadata;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.fi.bcm.common.Pair;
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
		Cube.of(modelNumber);
		return CubeMetadata.of(modelNumber);
	}

	/**
	 * Makes sure the outline has the member: one the member rows hold is taken as they hold it
	 * (the rows are read again first), any other is created as a top member.
	 */
	public static void createMember(String modelNumber, String dimNumber, String memberNumber) {
		CubeMetadata md = outline(modelNumber);
		md.refresh();
		String dim = md.resolveDimension(dimNumber);
		if (!md.hasMember(dim, memberNumber)) {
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
		String parent = parentNumber == null || parentNumber.trim().isEmpty() ? null : parentNumber;
		md.createMember(md.resolveDimension(dimNumber), memberNumber, parent, String.valueOf(aggOprt));
	}

	/** Creates members, each (number, aggregation operator, parent number), in order. */
	public static void batchCreateDimensionMembers(String modelNumber, String dimNumber,
			List<Tuple<String, Integer, String>> members) {
		for (Tuple<String, Integer, String> member : members) {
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
		md.refresh();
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
		for (String member : memberNumbers) {
			result.put(member, withData.contains(member));
		}
		return result;
	}

	private static Set<String> membersWithData(String modelNumber, String dimNumber, Collection<String> members) {
		Set<String> found = new HashSet<>();
		Cube cube = Cube.find(modelNumber);
		if (cube == null || members == null || members.isEmpty()) {
			return found;
		}
		String dim = cube.resolveDimension(dimNumber);
		for (Map.Entry<SortedMap<String, String>, Map<String, Object>> cell : cube.cells()) {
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

	/** Puts orgs, each (id, number), into the scope of a member's org piecewise. */
	public static void addOrgPointScope(String modelNumber, String memberNumber, List<Pair<Long, String>> orgs) {
		List<String> numbers = new ArrayList<>(orgs.size());
		for (Pair<Long, String> org : orgs) {
			numbers.add(org.p2);
		}
		outline(modelNumber).addOrgPointScope(memberNumber, numbers);
	}
}
