package kd.fi.bcm.common.msservice.param;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.common.Pair;

/**
 * What the currency conversion service converts: the model, the conversion scheme (null: the
 * model's default one), the currency converted into, the fixed members (one per dimension: org,
 * scenario, year, period, the source currency) and the other dimensions' members to convert. Sent
 * to the service as the JSON text of {@link #toString()}.
 */
public class ConvertParam {

	/**
	 * Each pair is an id and then a number. A null pair leaves its key out of the text, because
	 * fastjson omits null values by default.
	 */
	private final Pair<Long, String> scheme;
	private final Pair<Long, String> cvtCurrency;
	private final Pair<Long, String> model;
	private final Map<String, Pair<String, Long>> fixScope = new LinkedHashMap<>();
	private final Map<String, List<String>> scope = new LinkedHashMap<>();
	private boolean needMonitorDataStatus;

	public ConvertParam(Pair<Long, String> scheme, Pair<Long, String> cvtCurrency, Pair<Long, String> model) {
		this.scheme = scheme;
		this.cvtCurrency = cvtCurrency;
		this.model = model;
	}

	/** Fixes the dimension to one member (number and id). */
	public void addFixScope(String dimension, String number, Long id) {
		// A second call for the same dimension replaces its member. Dimensions keep the order of
		// their first call.
		fixScope.put(dimension, Pair.onePair(number, id));
	}

	/** Converts the members of the dimension (added to those given before). */
	public void addScope(String dimension, String[] members) {
		// Members add up across calls, duplicates kept. For example, calls with {A} and then {A,
		// B} give [A, A, B].
		scope.computeIfAbsent(dimension, k -> new ArrayList<>()).addAll(Arrays.asList(members));
	}

	/** Whether the service checks the data status of the orgs (submitted, archived) before it converts. */
	public void setNeedMonitorDataStatus(boolean needMonitorDataStatus) {
		this.needMonitorDataStatus = needMonitorDataStatus;
	}

	public boolean isNeedMonitorDataStatus() {
		return needMonitorDataStatus;
	}

	@Override
	public String toString() {
		// JSONObject(true) keeps keys in the order they are put, so the text's keys always come in
		// the same order.
		JSONObject json = new JSONObject(true);
		json.put("model", pair(model));
		json.put("scheme", pair(scheme));
		json.put("cvtCurrency", pair(cvtCurrency));
		JSONObject fixed = new JSONObject(true);
		fixScope.forEach((dim, member) -> {
			JSONObject m = new JSONObject(true);
			// Fixed members are written number first, then id, the other way round from the model,
			// scheme and currency pairs.
			m.put("number", member.p1);
			m.put("id", member.p2);
			fixed.put(dim, m);
		});
		// Always present, even when empty, as is "scope".
		json.put("fixScope", fixed);
		json.put("scope", new JSONObject(new LinkedHashMap<>(scope)));
		json.put("needMonitorDataStatus", needMonitorDataStatus);
		return json.toJSONString();
	}

	private static JSONObject pair(Pair<Long, String> p) {
		if (p == null) {
			return null;
		}
		JSONObject json = new JSONObject(true);
		json.put("id", p.p1);
		json.put("number", p.p2);
		return json;
	}
}
