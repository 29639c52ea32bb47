package kd.bos.shell;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Stand-in of the host's script console: the shell's action for callers whose arguments are
 * objects a plain {@code call} cannot write (a list of parameter objects).
 * <pre>
 * js FILE     runs a JavaScript file (path relative to the shell script) with the Java classes of
 *             the class path (Packages.a.b.C, java.util.X); {@code out} is the shell's output.
 *             A value the script ends with is printed as call prints a result.
 * </pre>
 */
public final class ScriptCommands {

	private ScriptCommands() {
	}

	public static void register(Shell shell) {
		shell.addCommand("js", ScriptCommands::js);
	}

	private static void js(Shell shell, String args) throws Exception {
		Path file = shell.resolve(args);
		String source = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		Context cx = Context.enter();
		try {
			cx.setLanguageVersion(Context.VERSION_ES6);
			cx.setOptimizationLevel(-1);
			Scriptable scope = cx.initStandardObjects();
			ScriptableObject.putProperty(scope, "out", Context.javaToJS(shell.out(), scope));
			Object result = cx.evaluateString(scope, source, file.getFileName().toString(), 1, null);
			if (result instanceof Wrapper) {
				result = ((Wrapper) result).unwrap();
			}
			if (result != null && !(result instanceof Undefined)) {
				shell.out().println("= " + (result instanceof CharSequence ? result.toString() : SerializationUtils.toJsonString(result)));
			}
		} finally {
			Context.exit();
		}
	}
}
