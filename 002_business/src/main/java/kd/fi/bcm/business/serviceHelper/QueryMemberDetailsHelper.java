package kd.fi.bcm.business.serviceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.scheme.DimensionScope;

/**
 * The members that a stored selection of members names: a list of {id, scope} entries (a member
 * of the tree entity and its range).
 */
public class QueryMemberDetailsHelper {

	private QueryMemberDetailsHelper() {
	}

	/**
	 * The ids of the members of the model's dimension held in the tree entity that the entries'
	 * ranges take; a repeated id keeps its last range.
	 */
	public static Set<Long> queryMemberIdsByListData(Long modelId, String entity, List<Map<String, String>> list) {
		// A missing or non-numeric id throws NumberFormatException, since String.valueOf(null) is
		// the text "null". An entry with no scope is kept with a null range rather than skipped.
		Map<Long, Integer> idScopeMap = new HashMap<>(8);
		for (Map<String, String> m : list) {
			Object scope = ((Map<String, ?>) m).get("scope");
			idScopeMap.put(Long.valueOf(String.valueOf(((Map<String, ?>) m).get("id"))),
					scope == null ? null : Integer.valueOf(String.valueOf(scope)));
		}
		return DimensionScope.resolve(modelId, entity, idScopeMap);
	}
}
