package kd.fi.bcm.business.formula.dispatch;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Multimap;

/**
 * What is sent to the service that computes a batch of calls of one external formula: the
 * formula's name, each call's plain arguments by the call's key, the parameters the calls share
 * (org, year, period, currency, ...), the values the calls refer to and the assistant dimensions
 * they share.
 */
public class DispatchParams {

	private final String formulaName;
	private final Map<String, List<Object>> formulaParams = new LinkedHashMap<>();
	private final Map<String, Object> commonParams = new LinkedHashMap<>();
	private final Map<String, Object> refParams = new LinkedHashMap<>();
	private final Map<String, Collection<Object>> commonAssistDim = new LinkedHashMap<>();

	public DispatchParams(String formulaName) {
		this.formulaName = formulaName;
	}

	public String getFormulaName() {
		return formulaName;
	}

	public void addFormulaParam(String uuid, List<Object> params) {
		formulaParams.put(uuid, params);
	}

	/** Adds shared parameters (none: nothing). */
	public void addCommonParam(Map<String, Object> params) {
		if (params != null) {
			commonParams.putAll(params);
		}
	}

	/** Adds the values the calls refer to (none: nothing). */
	public void addRefParam(Map<String, Object> params) {
		if (params != null) {
			refParams.putAll(params);
		}
	}

	/** Adds the shared assistant dimensions with their members (none: nothing). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void addCommonAssistDim(Multimap dims) {
		if (dims != null) {
			((Map<Object, Collection<Object>>) dims.asMap()).forEach((k, v) -> commonAssistDim.put(String.valueOf(k), v));
		}
	}

	/** {"formulaName", "param": {key: [args]}, "commParam", "refParam", "commonAssistDim"}. */
	public String toJson() {
		JSONObject json = new JSONObject(true);
		json.put("formulaName", formulaName);
		json.put("param", formulaParams);
		json.put("commParam", commonParams);
		json.put("refParam", refParams);
		json.put("commonAssistDim", commonAssistDim);
		return JSONObject.toJSONString(json, SerializerFeature.DisableCircularReferenceDetect);
	}
}
