package kd.bos.ext.fi.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in of the finance cloud's formula micro-service (application "gl", service
 * FormulaCalculateService), which computes the external data-fetching formulas of other
 * applications. It answers in this process from the general ledger's balances kept in
 * t_gl_acctbalance (see stubs' schema.sql).
 * <p>
 * The request is the JSON the caller builds: {"formulaName", "param": {key: [args]}, "commParam":
 * {org, fy, period, scopePeriod, currency, ...}}. The stand-in computes acct(account, kind[,
 * currency]): kind QC the opening balance of the first month, JF the debit and DF the credit
 * amounts summed over the months, QM the closing balance of the last month. The months are the
 * period's month, or the months of scopePeriod (from, to) when one is given; the org and the
 * currency narrow the balances when they are given (the call's currency before the common one).
 * An account without balances gives 0. The answer is a JSON object by call key: for
 * {@link #calculate} {"v": value, "type": 0} or {"v": message, "type": -1} for a call it cannot
 * compute; for {@link #batchCalculate} {"success": true, "v": value} or {"success": false,
 * "failmsg": message}.
 * <p>
 * {@link #getLinkPage} answers a drill-through on cells of acct: the ledger's account balance
 * page (gl_rpt_accountbalance) of each call, with the account, kind, org, year, month (range) and
 * currency as its custom parameters.
 */
public class FormulaCalculateService {

	/** Computes each call; a call that cannot be computed gets type -1 and the reason. */
	public String calculate(String request) {
		Map<String, Object> answer = new LinkedHashMap<>();
		compute(request).forEach((key, r) -> {
			Map<String, Object> one = new LinkedHashMap<>();
			one.put("v", r);
			one.put("type", r instanceof String ? -1 : 0);
			answer.put(key, one);
		});
		return JSON.toJSONString(answer);
	}

	/** Computes each call of a batch; a call that cannot be computed is not a success. */
	public String batchCalculate(String request) {
		Map<String, Object> answer = new LinkedHashMap<>();
		compute(request).forEach((key, r) -> {
			Map<String, Object> one = new LinkedHashMap<>();
			if (r instanceof String) {
				one.put("success", false);
				one.put("failmsg", r);
			} else {
				one.put("success", true);
				one.put("v", r);
			}
			answer.put(key, one);
		});
		return JSON.toJSONString(answer);
	}

	/**
	 * The pages showing where the calls' values come from: {"pageParam": [the JSON of a form's show
	 * parameter, one per call]}, or {"error": {key: reason}} when a call names no account.
	 */
	public String getLinkPage(String request) {
		JSONObject req = JSON.parseObject(request);
		JSONObject comm = req.getJSONObject("commParam");
		JSONObject params = req.getJSONObject("param");
		List<String> pages = new ArrayList<>();
		Map<String, Object> errors = new LinkedHashMap<>();
		if (params != null) {
			for (String key : params.keySet()) {
				JSONArray args = params.getJSONArray(key);
				if (args == null || args.isEmpty() || args.getString(0) == null || args.getString(0).isEmpty()) {
					errors.put(key, "no account");
					continue;
				}
				JSONObject custom = new JSONObject(true);
				custom.put("account", args.getString(0));
				custom.put("kind", args.size() > 1 ? args.getString(1) : null);
				if (comm != null) {
					for (String k : new String[] { "org", "fy", "period", "scopePeriod", "currency" }) {
						if (comm.get(k) != null) {
							custom.put(k, comm.get(k));
						}
					}
				}
				JSONObject page = new JSONObject(true);
				page.put("formId", "gl_rpt_accountbalance");
				page.put("showType", "MainNewTabPage");
				page.put("customParams", custom);
				pages.add(page.toJSONString());
			}
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		if (!errors.isEmpty()) {
			answer.put("error", errors);
		} else {
			answer.put("pageParam", pages);
		}
		return JSON.toJSONString(answer);
	}

	/** The value (BigDecimal) or the reason it cannot be computed (String) of each call by key. */
	private Map<String, Object> compute(String request) {
		JSONObject req = JSON.parseObject(request);
		String formula = req.getString("formulaName");
		JSONObject comm = req.getJSONObject("commParam");
		if (comm == null) {
			comm = new JSONObject();
		}
		JSONObject params = req.getJSONObject("param");
		Map<String, Object> result = new LinkedHashMap<>();
		if (params == null) {
			return result;
		}
		for (String key : params.keySet()) {
			JSONArray args = params.getJSONArray(key);
			if (!"acct".equalsIgnoreCase(formula)) {
				result.put(key, "the ledger keeps no data of formula " + formula);
				continue;
			}
			result.put(key, acct(args, comm));
		}
		return result;
	}

	private Object acct(JSONArray args, JSONObject comm) {
		if (args == null || args.size() < 2 || args.getString(0) == null || args.getString(1) == null) {
			return "acct needs an account and a kind";
		}
		String account = args.getString(0);
		String kind = args.getString(1).toUpperCase();
		int[] months = months(comm);
		if (months == null) {
			return "no month in period " + comm.get("period");
		}
		Object fy = comm.get("fy");
		if (!(fy instanceof Number)) {
			return "no fiscal year";
		}
		String currency = args.size() > 2 && args.getString(2) != null && !args.getString(2).isEmpty() ? args.getString(2)
				: comm.getString("currency");
		String column;
		String order;
		switch (kind) {
			case "QC":
				column = "fbeginbalance";
				order = "asc";
				break;
			case "QM":
				column = "fendbalance";
				order = "desc";
				break;
			case "JF":
				column = "fdebit";
				order = null;
				break;
			case "DF":
				column = "fcredit";
				order = null;
				break;
			default:
				return "unknown kind " + kind + " (QC, JF, DF, QM)";
		}
		List<Object> values = new ArrayList<>();
		StringBuilder where = new StringBuilder(" where faccount = ? and ffy = ? and fperiod between ? and ?");
		values.add(account);
		values.add(((Number) fy).intValue());
		values.add(months[0]);
		values.add(months[1]);
		String org = comm.getString("org");
		if (org != null && !org.isEmpty()) {
			where.append(" and forg = ?");
			values.add(org);
		}
		if (currency != null && !currency.isEmpty()) {
			where.append(" and fcurrency = ?");
			values.add(currency);
		}
		String sql;
		if (order == null) {
			sql = "select sum(" + column + ") from t_gl_acctbalance" + where;
		} else {
			// the balance of the first (last) month that has rows, summed over orgs and currencies
			sql = "select sum(" + column + ") from t_gl_acctbalance" + where + " and fperiod = (select "
					+ ("asc".equals(order) ? "min" : "max") + "(fperiod) from t_gl_acctbalance" + where + ")";
			List<Object> twice = new ArrayList<>(values);
			twice.addAll(values);
			values = twice;
		}
		BigDecimal v = DB.query(DBRoute.basedata, sql, values.toArray(), rs -> rs.next() ? rs.getBigDecimal(1) : null);
		return v == null ? BigDecimal.ZERO : new BigDecimal(v.stripTrailingZeros().toPlainString());
	}

	/** The first and last month the call covers; null when the period names no month. */
	private static int[] months(JSONObject comm) {
		JSONArray scope = comm.getJSONArray("scopePeriod");
		if (scope != null && scope.size() == 2) {
			Integer from = month(scope.get(0));
			Integer to = month(scope.get(1));
			if (from != null && to != null) {
				return new int[] { from, to };
			}
		}
		Integer p = month(comm.get("period"));
		return p == null || p < 1 ? null : new int[] { p, p };
	}

	private static Integer month(Object v) {
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		if (v == null) {
			return null;
		}
		String digits = v.toString().replaceAll("\\D", "");
		return digits.isEmpty() ? null : Integer.valueOf(digits);
	}
}
