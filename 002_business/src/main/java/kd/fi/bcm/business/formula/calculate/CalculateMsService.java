package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.invratio.InvConfirmScaleEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The application's formula calculation service (service CalculateMsService of the application,
 * called through MsServiceHelper): works out formulas given as texts against a model's scenario,
 * year and period. Each reply entry carries the value ("v") and whether the formula failed
 * ("failed"; then "v" is the reason).
 */
public class CalculateMsService {

	private static final String MODULE = "fi-bcm-business";
	/** A formula text: name("arg","arg",...). */
	private static final Pattern FORMULA = Pattern.compile("^\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*\\((.*)\\)\\s*$");
	/**
	 * An argument cannot hold a quote; there is no escape.
	 */
	private static final Pattern ARG = Pattern.compile("\"([^\"]*)\"");

	/**
	 * Works out the formulas (JSON object: key to formula text) with the common arguments (JSON
	 * object: model show number "model", "fy", "period", scenario "scenariod") and returns a JSON
	 * object of key to {"v": value, "failed": flag}. Formulas known: esp.
	 */
	public String calculateFormulas(String formulasJson, String argsJson) {
		Map<String, Object> formulas = JSON.parseObject(formulasJson);
		JSONObject args = JSON.parseObject(argsJson);
		Map<String, Object> reply = new LinkedHashMap<>();
		for (Map.Entry<String, Object> formula : formulas.entrySet()) {
			// An ordered object, so each entry writes "v" before "failed".
			JSONObject one = new JSONObject(true);
			try {
				one.put("v", calculate(String.valueOf(formula.getValue()), args));
				one.put("failed", Boolean.FALSE);
			} catch (RuntimeException e) {
				one.put("v", e.getMessage());
				one.put("failed", Boolean.TRUE);
			}
			reply.put(formula.getKey(), one);
		}
		return JSON.toJSONString(reply);
	}

	private Object calculate(String text, JSONObject args) {
		Matcher m = FORMULA.matcher(text);
		if (!m.matches()) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("公式%s格式不正确。",
					"CalculateMsService_0", MODULE, new Object[0]), text));
		}
		List<String> params = new ArrayList<>();
		Matcher a = ARG.matcher(m.group(2));
		while (a.find()) {
			params.add(a.group(1));
		}
		// The formula name is matched without case; esp is the only one.
		if ("esp".equalsIgnoreCase(m.group(1))) {
			return esp(params, args);
		}
		throw new IllegalArgumentException(String.format(ResManager.loadKDString("未知的公式%s。",
				"CalculateMsService_1", MODULE, new Object[0]), m.group(1)));
	}

	/**
	 * The share ratio (a percentage) of an investment: arguments relation type, ratio type,
	 * scenario, year, period (empty: the common arguments'), shareholder and investee. Ratio type
	 * FinPOwn is the confirmed ratio of the static relation of that relation type
	 * (bcm_invrelation.invrelatype; of several merge nodes the deepest); FinBegPOwn, FinMovPOwn and
	 * FinEndPOwn are the dynamic ratio's opening, change and closing ratio of the change type
	 * numbered as the relation type (bcm_dynamicstockratio). 0 when no relation is kept.
	 */
	private BigDecimal esp(List<String> params, JSONObject args) {
		// Fewer than seven quoted arguments are refused; further ones are not read.
		if (params.size() < 7) {
			throw new IllegalArgumentException(ResManager.loadKDString("esp公式的参数不足。", "CalculateMsService_2",
					MODULE, new Object[0]));
		}
		String relaType = params.get(0);
		String valType = params.get(1);
		// An empty or blank argument takes the common one: esp("R","FinPOwn","","","","S","I")
		// uses "scenariod", "fy" and "period" of the arguments.
		String scenario = or(params.get(2), args.getString("scenariod"));
		String year = or(params.get(3), args.getString("fy"));
		String period = or(params.get(4), args.getString("period"));
		String shareholder = params.get(5);
		String investee = params.get(6);
		// The model is found by show number or by number.
		DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter[] {
				new QFilter("shownumber", "=", args.getString("model")).or("number", "=", args.getString("model"))});
		if (model == null) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("体系 %s 不存在。",
					"CalculateService_0", MODULE, new Object[0]), args.getString("model")));
		}
		QFBuilder qf = new QFBuilder("model", "=", model.getLong("id"));
		qf.add("scenario.number", "=", scenario);
		qf.add("year.number", "=", year);
		qf.add("period.number", "=", period);
		qf.add("shareholder.number", "=", shareholder);
		qf.add("investeecompany.number", "=", investee);
		String field;
		String entity;
		String merge;
		// The ratio type is matched without case; any other than the four codes is refused.
		if (InvConfirmScaleEnum.FINPOWN.getCode().equalsIgnoreCase(valType)) {
			entity = "bcm_invrelation";
			field = "confirmscale";
			// The static relation is matched by relation type itself and only rows not deleted
			// count; the dynamic ratio is matched by change type number.
			qf.add("invrelatype", "=", relaType);
			qf.add("isdelete", "=", "0");
			merge = "orgunit";
		} else {
			entity = "bcm_dynamicstockratio";
			if (InvConfirmScaleEnum.FINBEGPOWN.getCode().equalsIgnoreCase(valType)) {
				field = "confirmopenscale";
			} else if (InvConfirmScaleEnum.FINMOVPOWN.getCode().equalsIgnoreCase(valType)) {
				field = "confirmchangescale";
			} else if (InvConfirmScaleEnum.FINENDPOWN.getCode().equalsIgnoreCase(valType)) {
				field = "confirmsharescale";
			} else {
				throw new IllegalArgumentException(String.format(ResManager.loadKDString("esp公式的持股比例类型%s无效。",
						"CalculateMsService_3", MODULE, new Object[0]), valType));
			}
			qf.add("invchangetype.number", "=", relaType);
			merge = "merge";
		}
		DynamicObject deepest = null;
		// Of several rows the one whose merge node has the greatest level wins; of equal levels
		// the first read is kept.
		for (DynamicObject row : QueryServiceHelper.query(entity, field + "," + merge + ".level", qf.toArray())) {
			if (deepest == null || row.getInt(merge + ".level") > deepest.getInt(merge + ".level")) {
				deepest = row;
			}
		}
		// No row, or a row without the ratio, gives 0.
		return deepest == null || deepest.getBigDecimal(field) == null ? BigDecimal.ZERO : deepest.getBigDecimal(field);
	}

	private static String or(String value, String fallback) {
		// Null, empty and whitespace-only values take the fallback.
		return value == null || value.trim().isEmpty() ? fallback : value;
	}
}
