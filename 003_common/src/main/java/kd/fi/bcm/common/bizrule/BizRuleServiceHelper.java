package kd.fi.bcm.common.bizrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptInfo;
import kd.bos.script.util.SimpleScriptInfo;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The business rules of a model (entity bcm_bizruleentity) as the rule engine reads them: a rule's
 * name and number for the script's name and the logs, and the script libraries. A script library
 * is a common rule (iscommon) of the model; the enabled ones (status 1) that are not deleted can
 * be imported by number, and those marked as default imports (isdefaultimport) are loaded before
 * every rule script of the model.
 */
public final class BizRuleServiceHelper {

	private static final String ENTITY = "bcm_bizruleentity";

	private BizRuleServiceHelper() {
	}

	/**
	 * Reads only number and name; the result is null-checked by both callers below.
	 */
	private static DynamicObject rule(long ruleId) {
		return QueryServiceHelper.queryOne(ENTITY, "number,name", new QFilter("id", "=", ruleId).toArray());
	}

	/** The rule's name (its number when it has none, its id when the rule does not exist). */
	public static String getBizRuleName(long ruleId) {
		DynamicObject rule = rule(ruleId);
		if (rule == null) {
			return String.valueOf(ruleId);
		}
		String name = rule.getString("name");
		// A name that is blank or only whitespace counts as none.
		return name == null || name.trim().isEmpty() ? rule.getString("number") : name;
	}

	/** The rule as the logs name it: "number name" (the id when the rule does not exist). */
	public static String getBizRuleBaseInfo(long ruleId) {
		DynamicObject rule = rule(ruleId);
		if (rule == null) {
			return String.valueOf(ruleId);
		}
		String name = rule.getString("name");
		// For example, number "BR01" with name "Tax" gives "BR01 Tax", and without a name just
		// "BR01".
		return rule.getString("number") + (name == null || name.trim().isEmpty() ? "" : " " + name);
	}

	private static QFilter[] libraries(String modelNumber) {
		// Status and iscommon are compared with the text "1". A library whose deletestatus is
		// anything but "1" is included.
		return new QFilter[]{new QFilter("model.number", "=", modelNumber), new QFilter("iscommon", "=", "1"),
				new QFilter("status", "=", "1"), new QFilter("deletestatus", "!=", "1")};
	}

	/** The model's default script libraries in the order of their numbers, each named "number.js". */
	public static List<ScriptInfo> getDefImportScript(String modelNumber) {
		QFilter[] filters = libraries(modelNumber);
		// The shared filters are copied into a larger array, so the one extra condition can be
		// added for this query.
		QFilter[] all = new QFilter[filters.length + 1];
		System.arraycopy(filters, 0, all, 0, filters.length);
		all[filters.length] = new QFilter("isdefaultimport", "=", "1");
		List<ScriptInfo> scripts = new ArrayList<>();
		// Sorted by number, so default libraries load in number order. A library with empty or
		// blank content is skipped.
		for (DynamicObject lib : QueryServiceHelper.query(ENTITY, "number,content", all, "number")) {
			String content = lib.getString("content");
			if (content != null && !content.trim().isEmpty()) {
				scripts.add(new SimpleScriptInfo(lib.getString("number") + ".js", content));
			}
		}
		return scripts;
	}

	/**
	 * The scripts of the model's libraries with the numbers, joined in the order given (a number
	 * twice once); empty when none of them exists.
	 */
	public static String getImportScript(String modelNumber, String[] ruleNumbers) {
		QFilter[] filters = libraries(modelNumber);
		QFilter[] all = new QFilter[filters.length + 1];
		System.arraycopy(filters, 0, all, 0, filters.length);
		all[filters.length] = new QFilter("number", "in", ruleNumbers);
		// Keyed by number, so each library's script can be looked up while walking the caller's
		// order.
		Map<String, String> contents = new HashMap<>();
		for (DynamicObject lib : QueryServiceHelper.query(ENTITY, "number,content", all)) {
			contents.put(lib.getString("number"), lib.getString("content"));
		}
		StringBuilder script = new StringBuilder();
		List<String> done = new ArrayList<>();
		// Follows the given order. A number that was not found, or is listed again, is skipped;
		// for example ["B", "A", "B"] yields B's script, then A's, each followed by a newline.
		for (String number : ruleNumbers) {
			String content = contents.get(number);
			if (content != null && !done.contains(number)) {
				done.add(number);
				script.append(content).append('\n');
			}
		}
		// An empty string when none of the numbers matched a library.
		return script.toString();
	}
}
