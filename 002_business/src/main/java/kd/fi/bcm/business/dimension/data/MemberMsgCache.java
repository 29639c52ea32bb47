package kd.fi.bcm.business.dimension.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The fields of a model's members read once per dimension and kept: for each dimension (by
 * number) the fields to read (setSelectfiled; id and number when none is set) and the filters that
 * narrow its members (addCustomFilter); a member is looked up by the value of its key field (id,
 * or the field setCustomKey names).
 */
public class MemberMsgCache {

	private final long modelId;
	private String customKey = "id";
	private final Map<String, String> fields = new HashMap<>();
	private final Map<String, List<QFilter>> filters = new HashMap<>();
	private final Map<String, Map<String, DynamicObject>> members = new HashMap<>();

	public MemberMsgCache(Long modelId) {
		// A null model reads as model 0.
		this.modelId = modelId == null ? 0L : modelId;
	}

	/** The field members are looked up by. */
	public void setCustomKey(String customKey) {
		this.customKey = customKey;
	}

	/** The fields (comma-separated) read of the dimension's members. */
	public void setSelectfiled(String dimNumber, String selectFields) {
		fields.put(dimNumber, selectFields);
		// Dropping the dimension's loaded members makes the next getMsg reload them with the new
		// fields.
		members.remove(dimNumber);
	}

	/** Narrows the dimension's members read by the filter. */
	public void addCustomFilter(String dimNumber, QFilter filter) {
		filters.computeIfAbsent(dimNumber, k -> new ArrayList<>()).add(filter);
		members.remove(dimNumber);
	}

	/** The field of the dimension's member whose key field has the value; null when there is none. */
	public Object getMsg(String dimNumber, Object key, String field) {
		// Members are loaded once per dimension, and an empty result is kept too. Keys compare as
		// text, so 5L and "5" find the same member.
		DynamicObject member = members.computeIfAbsent(dimNumber, this::load).get(String.valueOf(key));
		return member == null ? null : member.get(field);
	}

	private Map<String, DynamicObject> load(String dimNumber) {
		Map<String, DynamicObject> byKey = new HashMap<>();
		DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel",
				new QFBuilder("model", "=", modelId).add("number", "=", dimNumber).toArray());
		if (dim == null) {
			return byKey;
		}
		List<QFilter> all = new ArrayList<>();
		all.add(new QFilter("model", "=", modelId));
		all.addAll(filters.getOrDefault(dimNumber, new ArrayList<>()));
		String select = fields.getOrDefault(dimNumber, "id,number");
		// The key field is added when the select lacks it, since members are mapped by it. For
		// example, "id, name" with key "number" becomes "id, name,number".
		if (!(',' + select.replace(" ", "") + ',').contains(',' + customKey + ',')) {
			select = select + "," + customKey;
		}
		for (DynamicObject member : QueryServiceHelper.query(dim.getString("membermodel"), select,
				all.toArray(new QFilter[0]))) {
			// When two members share a key value, the later one replaces the earlier.
			byKey.put(String.valueOf(member.get(customKey)), member);
		}
		return byKey;
	}
}
