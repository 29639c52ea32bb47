package kd.fi.bcm.business.carry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * A carry in a model's cube: within a scope (members of some dimensions), each expression takes
 * the cells of its source members and writes their amounts to the same cells with the target
 * members instead, as the V-expression "target = v(source)" does. For example, the target
 * (ChangeType BFLY, Year FY2021, Period M_M01) and the source (ChangeType EndingBalance, Year
 * FY2020, Period M_M12) carry each ending balance of December 2020 into the opening of January 2021,
 * cell by cell (the other members kept).
 * <p>
 * Members are named by number, ignoring case (the model's member of that number is taken). The
 * scope is fixed by {@link #prepareRun()}; {@link #runVExpress()} runs the expressions added since
 * the last run.
 */
public class CarryInfo {

	private final String cube;
	private final Map<String, List<String>> filters = new LinkedHashMap<>();
	private final List<Pair<PairList<String, String>, PairList<String, String>>> expressions = new ArrayList<>();
	private List<String> dimensions;

	/** A carry in the cube of the model with the number. */
	public CarryInfo(String cube) {
		this.cube = cube;
	}

	/** Limits the carry to the members of a dimension (a dimension limited twice keeps the last). */
	public void addFilter(String dimension, String... members) {
		// The members are copied; a call with no members gives an empty list.
		filters.put(dimension, new ArrayList<>(Arrays.asList(members)));
	}

	/** Fixes the scope: the model's dimensions and the filters' members as the model has them. */
	public void prepareRun() {
		List<String> dims = new ArrayList<>();
		// The dimensions come in dseq order; they become the select fields and fix the order of
		// each cell's key.
		for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
				new QFilter("model.number", "=", cube).toArray(), "dseq")) {
			dims.add(dim.getString("number"));
		}
		for (Map.Entry<String, List<String>> filter : filters.entrySet()) {
			List<String> members = new ArrayList<>();
			for (String member : filter.getValue()) {
				members.add(memberOf(filter.getKey(), member));
			}
			// The numbers are replaced by the model's spelling, so a member typed in another case
			// still matches.
			filter.setValue(members);
		}
		// Set last. A filter added after this keeps its members as typed, because runVExpress()
		// prepares only once.
		dimensions = dims;
	}

	/** Adds an expression: the target members take the amounts of the source members. */
	public void addOneRunExpress(PairList<String, String> target, PairList<String, String> source) {
		expressions.add(Pair.onePair(target, source));
	}

	/** Runs the expressions added since the last run, one after another. */
	public void runVExpress() {
		if (dimensions == null) {
			prepareRun();
		}
		String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
		for (Pair<PairList<String, String>, PairList<String, String>> expression : expressions) {
			SQLBuilder sql = new SQLBuilder(cube);
			sql.addSelectField(dimensions.toArray(new String[0]));
			// The expression's members are resolved per expression, with case ignored as for the
			// filters.
			Map<String, String> source = members(expression.p2);
			Map<String, String> target = members(expression.p1);
			for (Map.Entry<String, List<String>> filter : filters.entrySet()) {
				// A dimension named in the source is filtered by the source's member, not by the
				// scope's.
				if (!source.containsKey(filter.getKey())) {
					sql.addFilter(filter.getKey(), filter.getValue().toArray(new String[0]));
				}
			}
			for (Map.Entry<String, String> s : source.entrySet()) {
				sql.addFilter(s.getKey(), s.getValue());
			}
			// cells are written by the dimensions they have (a cell need not have every dimension)
			Map<List<String>, CellSet> byDims = new LinkedHashMap<>();
			MDResultSet rs = OlapServiceHelper.queryData(sql);
			for (Row row : rs.getRows()) {
				List<String> dims = new ArrayList<>();
				List<String> key = new ArrayList<>();
				for (String dim : dimensions) {
					String member = row.getString(dim);
					// A dimension the row does not have is left out of both the dimension list and
					// the key.
					if (member != null) {
						String t = target.get(dim);
						dims.add(dim);
						// The target's member replaces the row's member; every other dimension
						// keeps the row's member. For example, a target of Year FY2021, Period
						// M_M01 writes the row (A100, FY2020, M_M12) as (A100, FY2021, M_M01).
						key.add(t != null ? t : member);
					}
				}
				// There is one CellSet per distinct list of dimensions, each cell keyed in the
				// order of the dimensions.
				byDims.computeIfAbsent(dims, d -> new CellSet(d.toArray(new String[0]), new String[]{measure}))
						.set(key.toArray(new String[0]), measure, row.get(measure));
			}
			for (Map.Entry<List<String>, CellSet> cells : byDims.entrySet()) {
				SaveCommandInfo info = new SaveCommandInfo();
				info.setMeasures(measure);
				info.setDimensions(cells.getKey().toArray(new String[0]));
				OlapServiceHelper.saveData(info, cells.getValue(), cube, false);
			}
		}
		// Reached only when every expression has run; if one fails, all of them stay and a later
		// run repeats those already written.
		expressions.clear();
	}

	private Map<String, String> members(Collection<Pair<String, String>> pairs) {
		Map<String, String> map = new LinkedHashMap<>();
		for (Pair<String, String> pair : pairs) {
			// A dimension named twice keeps its last member.
			map.put(pair.p1, memberOf(pair.p1, pair.p2));
		}
		return map;
	}

	/** The number the model's member of the dimension has, ignoring case; the number itself when none. */
	private String memberOf(String dimension, String number) {
		if (number == null) {
			return null;
		}
		IDNumberTreeNode exact = MemberReader.findMemberByNumber(cube, dimension, number);
		// Compared by identity with the not-found node.
		if (exact != IDNumberTreeNode.NotFoundTreeNode) {
			return number;
		}
		// Case is ignored only after the exact lookup fails; the first node that matches wins.
		for (IDNumberTreeNode node : MemberReader.getAllNodeByDimNum(dimension, cube)) {
			if (node.getNumber().equalsIgnoreCase(number)) {
				return node.getNumber();
			}
		}
		// Kept as given when the model has no such member.
		return number;
	}
}
