package kd.fi.bcm.business.formula.register;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;

/**
 * The registry of the data-fetching formulas the application offers (acct, acctcf, ...), read once
 * from the resource {@value #RESOURCE}: a JSON array, one object a formula with its number, its
 * name, the flags isSupportFloat (takes floating-row parameters) and isSupportedBatch (is computed
 * in batches), its link method (the service a drill-through calls) and, for a formula computed by
 * another application's service, that service.
 */
public final class FormulaConfig {

	public static final String RESOURCE = "formula/formulas.json";

	/**
	 * Volatile so the double-checked getInstance never hands another thread a partly built
	 * registry.
	 */
	private static volatile FormulaConfig instance;

	private final List<Map<String, String>> formulaList;
	private final Map<String, JSONObject> byNumber = new LinkedHashMap<>();

	private FormulaConfig() {
		List<Map<String, String>> list = new ArrayList<>();
		for (Object o : read()) {
			// Every array element must be an object; any other value throws ClassCastException,
			// and the registry is not built.
			JSONObject f = (JSONObject) o;
			Map<String, String> flat = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : f.entrySet()) {
				// Nested objects such as "service" are left out of the flat view; getFormula gives
				// the whole registration.
				if (!(e.getValue() instanceof Map)) {
					flat.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
				}
			}
			list.add(Collections.unmodifiableMap(flat));
			// A formula without a number throws NullPointerException. A repeated number replaces
			// the earlier one here, while both stay in the list.
			byNumber.put(f.getString("number").toLowerCase(java.util.Locale.ENGLISH), f);
		}
		this.formulaList = Collections.unmodifiableList(list);
	}

	public static FormulaConfig getInstance() {
		if (instance == null) {
			synchronized (FormulaConfig.class) {
				if (instance == null) {
					instance = new FormulaConfig();
				}
			}
		}
		return instance;
	}

	/** The formulas, each as its plain (non-object) settings by key, in the order registered. */
	public List<Map<String, String>> getFormulaList() {
		return formulaList;
	}

	/** The whole registration of a formula by its number (any case); null when none has it. */
	public JSONObject getFormula(String number) {
		return number == null ? null : byNumber.get(number.toLowerCase(java.util.Locale.ENGLISH));
	}

	private static JSONArray read() {
		// A missing or unreadable resource throws. The instance then stays null, so the next
		// getInstance tries again.
		try (InputStream in = FormulaConfig.class.getClassLoader().getResourceAsStream(RESOURCE)) {
			if (in == null) {
				throw new IllegalStateException("resource " + RESOURCE + " is missing");
			}
			return JSON.parseArray(IOUtils.toString(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("resource " + RESOURCE + " cannot be read", e);
		}
	}
}
