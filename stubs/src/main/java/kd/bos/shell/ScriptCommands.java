package kd.bos.shell;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
 * js FILE [NAME]   runs a JavaScript file (path relative to the shell script) with the Java classes
 *                  of the class path (Packages.a.b.C, java.util.X); {@code out} is the shell's
 *                  output. The value the script ends with is printed as call prints a result, or,
 *                  with a NAME, kept: a later call takes it as the argument {@code $NAME} (or calls
 *                  its method: call $NAME.METHOD ARGS) and later scripts see it as variable NAME.
 * </pre>
 * The form action {@code message FILE [NAME]} (see FormCommands) runs a script the same way as a
 * request of the user on the current form, which the script sees as variable {@code view}.
 */
public final class ScriptCommands {

	private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

	private ScriptCommands() {
	}

	/** Whether a script kept a value under the name. */
	public static boolean has(String name) {
		return VALUES.containsKey(name);
	}

	/** The value a script kept under the name. */
	public static Object get(String name) {
		return VALUES.get(name);
	}

	public static void register(Shell shell) {
		shell.addCommand("js", ScriptCommands::js);
	}

	private static void js(Shell shell, String args) throws Exception {
		run(shell, args, java.util.Collections.emptyMap());
	}

	/**
	 * Runs {@code FILE [NAME]} as the js action does, the script seeing the given variables too
	 * (the form action {@code message} gives it the current form as {@code view}).
	 */
	static void run(Shell shell, String args, Map<String, Object> variables) throws Exception {
		String[] parts = args.trim().split("\\s+");
		Path file = shell.resolve(parts[0]);
		String source = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		Context cx = Context.enter();
		try {
			cx.setLanguageVersion(Context.VERSION_ES6);
			cx.setOptimizationLevel(-1);
			Scriptable scope = cx.initStandardObjects();
			ScriptableObject.putProperty(scope, "out", Context.javaToJS(shell.out(), scope));
			for (Map.Entry<String, Object> kept : VALUES.entrySet()) {
				ScriptableObject.putProperty(scope, kept.getKey(), Context.javaToJS(kept.getValue(), scope));
			}
			for (Map.Entry<String, Object> given : variables.entrySet()) {
				ScriptableObject.putProperty(scope, given.getKey(), Context.javaToJS(given.getValue(), scope));
			}
			Object result = cx.evaluateString(scope, source, file.getFileName().toString(), 1, null);
			if (result instanceof Wrapper) {
				result = ((Wrapper) result).unwrap();
			}
			if (parts.length > 1) {
				if (result == null || result instanceof Undefined) {
					throw new IllegalArgumentException(parts[0] + " ends with no value to keep as " + parts[1]);
				}
				VALUES.put(parts[1], result);
			} else if (result != null && !(result instanceof Undefined)) {
				shell.out().println("= " + (result instanceof CharSequence ? result.toString() : SerializationUtils.toJsonString(result)));
			}
		} finally {
			Context.exit();
		}
	}
}
