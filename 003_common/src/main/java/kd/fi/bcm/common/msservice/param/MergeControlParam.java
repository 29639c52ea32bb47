package kd.fi.bcm.common.msservice.param;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * What the consolidation service consolidates: the model, one member (id and number) of each of
 * its context dimensions (org, year, period, scenario) and the steps asked for (calculate all,
 * check, eliminate, record the shares). Sent to the service as the JSON text of
 * {@link #toString()}.
 */
public class MergeControlParam {

	private Pair<Long, String> model;
	private final Map<String, Pair<Long, String>> dimensions = new LinkedHashMap<>();
	private Boolean calcAll;
	private Boolean check;
	private Boolean elim;
	private Boolean recordShare;

	public void setModel(long id, String number) {
		this.model = Pair.onePair(id, number);
	}

	public void addDimension(DimTypesEnum dimension, long memberId, String memberNumber) {
		// Keyed by the dimension's number, so adding a dimension again replaces its member.
		dimensions.put(dimension.getNumber(), Pair.onePair(memberId, memberNumber));
	}

	/** The steps asked for; null leaves a step to the service's default. */
	public void setBooleanValue(Boolean calcAll, Boolean check, Boolean elim, Boolean recordShare) {
		this.calcAll = calcAll;
		this.check = check;
		this.elim = elim;
		this.recordShare = recordShare;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject(true);
		// Without a model the text has no "model" key at all.
		if (model != null) {
			JSONObject m = new JSONObject(true);
			m.put("id", model.p1);
			m.put("number", model.p2);
			json.put("model", m);
		}
		JSONObject dims = new JSONObject(true);
		dimensions.forEach((dim, member) -> {
			JSONObject m = new JSONObject(true);
			m.put("id", member.p1);
			m.put("number", member.p2);
			dims.put(dim, m);
		});
		// Always present, and empty when no dimension was added.
		json.put("dimensions", dims);
		// A step left null is left out of the text (fastjson omits null values by default), so the
		// service applies its default for it.
		json.put("calcAll", calcAll);
		json.put("check", check);
		json.put("elim", elim);
		json.put("recordShare", recordShare);
		return json.toJSONString();
	}
}
