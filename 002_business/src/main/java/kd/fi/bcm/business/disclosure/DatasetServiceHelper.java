package kd.fi.bcm.business.disclosure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Helpers of financial data's datasets: the names of the members in query rows, and the member
 * entity of a dimension.
 */
public class DatasetServiceHelper {

	/** The suffix of the key a member's name is shown under (Entity gives Entity_name). */
	public static final String NAME_SUFFIX = "_name";

	private DatasetServiceHelper() {
	}

	/**
	 * The rows with, when names are asked for, the name of each member they show beside it: for
	 * each dimension of the extension data model (all of the model's when it names none) a row
	 * shows, the key DIMENSION_name holds the member's name (the number when the model has no such
	 * member).
	 */
	public static List<Map<String, Object>> menberWithName(List<Map<String, Object>> rows, Long modelId,
			boolean isWithName, Long extModelId) {
		if (!isWithName || rows.isEmpty()) {
			return rows;
		}
		String cube = MemberReader.findModelNumberById(modelId);
		List<String> dims = new ArrayList<>();
		for (DynamicObject d : QueryServiceHelper.query("bcm_extendsmodel", "dimentry.dimension.number",
				new QFilter[] { new QFilter("id", "=", extModelId) })) {
			String dim = d.getString("dimentry.dimension.number");
			if (dim != null && !dim.isEmpty()) {
				dims.add(dim);
			}
		}
		if (dims.isEmpty()) {
			dims.addAll(MemberReader.getDimNumberMapNameById(modelId).keySet());
		}
		Map<String, String> names = new HashMap<>();
		List<Map<String, Object>> result = new ArrayList<>(rows.size());
		for (Map<String, Object> row : rows) {
			Map<String, Object> named = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : row.entrySet()) {
				named.put(e.getKey(), e.getValue());
				if (dims.contains(e.getKey()) && e.getValue() != null) {
					String member = e.getValue().toString();
					String name = names.computeIfAbsent(e.getKey() + "\u0000" + member, k -> {
						IDNumberTreeNode node = MemberReader.findMemberByNumber(cube, e.getKey(), member);
						return node == IDNumberTreeNode.NotFoundTreeNode ? member : node.getName();
					});
					named.put(e.getKey() + NAME_SUFFIX, name);
				}
			}
			result.add(named);
		}
		return result;
	}

	/**
	 * The member-tree entity of the dimension with the number: of the platform's models (isBcm), or
	 * of a budget model, as its epm_dimension row names it.
	 */
	public static String getDimMembEntityNumByDimNum(String dimNumber, boolean isBcm) {
		if (isBcm) {
			return DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber);
		}
		DynamicObject dim = QueryServiceHelper.queryOne("epm_dimension", "membermodel",
				new QFilter[] { new QFilter("number", "=", dimNumber) });
		return dim == null ? null : dim.getString("membermodel");
	}
}
