package kd.fi.bcm.common.util;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.ErrorCollector;
import org.mozilla.javascript.ast.ParseProblem;

import kd.bos.dataentity.resource.ResManager;

/**
 * Checks the grammar of a business rule's script (JavaScript, as the rule engine runs it) without
 * running it.
 */
public class BizRuleScriptAnalyzer {

	private final String script;

	public BizRuleScriptAnalyzer(String script) {
		this.script = script;
	}

	/**
	 * Parses the script and returns its grammar errors, one "line N: message" a line, or "" when
	 * it parses. An empty script has no errors.
	 */
	public String checkValidate() {
		if (script == null || script.trim().isEmpty()) {
			return "";
		}
		CompilerEnvirons env = new CompilerEnvirons();
		// Parsing goes on after an error, so the collector gathers every error, not just the
		// first.
		env.setRecoverFromErrors(true);
		env.setIdeMode(true);
		env.setLanguageVersion(200);
		ErrorCollector errors = new ErrorCollector();
		StringBuilder msg = new StringBuilder();
		try {
			new Parser(env, errors).parse(script, "bizrule", 1);
		} catch (EvaluatorException e) {
			append(msg, e.lineNumber(), e.details());
		}
		for (ParseProblem problem : errors.getErrors()) {
			// Warnings are left out. Only errors are reported.
			if (problem.getType() == ParseProblem.Type.Error) {
				append(msg, lineOf(problem.getFileOffset()), problem.getMessage());
			}
		}
		return msg.toString();
	}

	private int lineOf(int offset) {
		int line = 1;
		for (int i = 0; i < offset && i < script.length(); i++) {
			if (script.charAt(i) == '\n') {
				line++;
			}
		}
		return line;
	}

	private static void append(StringBuilder msg, int line, String text) {
		if (msg.length() > 0) {
			msg.append("\n");
		}
		msg.append(String.format(ResManager.loadKDString("第%s行：%s", "BizRuleScriptAnalyzer_0", "fi-bcm-common"), line, text));
	}
}
