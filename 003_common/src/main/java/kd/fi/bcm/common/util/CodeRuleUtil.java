package kd.fi.bcm.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Numbers for members created by the system under a member, by the code rule of member entities:
 * the parent's number, '_', then a running number (P_1, P_2, ...), skipping numbers that the
 * dimension of the model already holds (ignoring case).
 */
public class CodeRuleUtil {

	private CodeRuleUtil() {
	}

	/** {@code count} new numbers for children of the parent node of the member-tree entity. */
	public static String[] getDimensionNumber(String entityName, DynamicObject parent, int count) {
		DynamicObject model = parent.getDynamicObject("model");
		DynamicObject dimension = parent.getDynamicObject("dimension");
		QFBuilder filter = new QFBuilder();
		// A parent without a model or dimension is not narrowed by it, so numbers are checked
		// across all of the entity's rows.
		if (model != null) {
			filter.add("model", "=", model.getLong("id"));
		}
		if (dimension != null) {
			filter.add("dimension", "=", dimension.getLong("id"));
		}
		String prefix = parent.getString("number") + "_";
		// Only numbers under the prefix can clash, so only those are fetched.
		filter.add(new QFilter("number", "like", prefix + "%"));
		Set<String> used = new HashSet<>();
		for (DynamicObject row : QueryServiceHelper.query(entityName, "number", filter.toArray())) {
			// Lower-cased, so "P_1" and "p_1" count as the same number.
			used.add(row.getString("number").toLowerCase());
		}
		// A count of zero or less gives an empty array.
		String[] numbers = new String[Math.max(count, 0)];
		int seq = 1;
		for (int i = 0; i < numbers.length; i++) {
			// Taken numbers are skipped and the count keeps rising. For example, with p_1 and p_3
			// taken, a count of 3 gives P_2, P_4, P_5.
			while (used.contains((prefix + seq).toLowerCase())) {
				seq++;
			}
			numbers[i] = prefix + seq;
			seq++;
		}
		return numbers;
	}
}
