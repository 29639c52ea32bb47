package kd.bos.shell;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicRefIdProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.orm.impl.EntityStore;

/**
 * The host stand-in's shell: the start of every job. It reads a plain-text script, one host action a
 * line, and does the host's part of it:
 * <pre>
 * sql FILE                      run an SQL file (relative to the script) into the database
 * rows ENTITY [FIELDS]          print an entity's rows (the given property paths, else every field)
 * call CLASS.METHOD ARGS        call a public static method with plain arguments (numbers,
 *                               "strings", words, JSON values) and print what it returns
 * call CLASS(ARGS).METHOD ARGS  the same on a new object made with the constructor's arguments
 *                               (separated by commas, no spaces)
 * js FILE [NAME]                run a JavaScript file, e.g. one that builds object arguments for
 *                               a call ($NAME; see ScriptCommands)
 * call $NAME.METHOD ARGS        call a method of an object a script kept
 * # ...                         a comment
 * </pre>
 * Run it as {@code java kd.bos.shell.Shell SCRIPT}. Errors are printed as lines starting with "!"
 * and the run goes on; the exit code is 1 when any action failed.
 */
public class Shell {

	/** One action of the shell. */
	public interface Command {
		void run(Shell shell, String args) throws Exception;
	}

	private final Map<String, Command> commands = new LinkedHashMap<>();
	private final PrintStream out;
	private Path base = Paths.get(".");
	private int errors;

	public Shell(PrintStream out) {
		this.out = out;
		commands.put("sql", (s, a) -> DB.runScript(new String(Files.readAllBytes(s.resolve(a)), StandardCharsets.UTF_8)));
		commands.put("rows", Shell::rows);
		commands.put("call", Shell::call);
		FormCommands.register(this);
		OperationCommands.register(this);
		CubeCommands.register(this);
		ImportCommands.register(this);
		WebApiCommands.register(this);
		ScriptCommands.register(this);
		MessageCommands.register(this);
		TaskCommands.register(this);
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: java kd.bos.shell.Shell SCRIPT");
			System.exit(2);
		}
		Shell shell = new Shell(System.out);
		shell.run(Paths.get(args[0]));
		System.exit(shell.errors == 0 ? 0 : 1);
	}

	/** Adds an action; the stand-in's parts (forms, operations, cube) add theirs. */
	public void addCommand(String name, Command command) {
		commands.put(name, command);
	}

	public PrintStream out() {
		return out;
	}

	/** A path named in a script, relative to the script's folder. */
	public Path resolve(String path) {
		return base.resolve(path.trim());
	}

	public int getErrors() {
		return errors;
	}

	/** Runs a script file; relative paths in it are taken from its folder. */
	public void run(Path script) throws IOException {
		Path parent = script.toAbsolutePath().getParent();
		base = parent == null ? Paths.get(".") : parent;
		for (String line : new String(Files.readAllBytes(script), StandardCharsets.UTF_8).split("\r?\n")) {
			execute(line);
		}
	}

	/** Runs one line of a script. */
	public void execute(String line) {
		String t = line.trim();
		if (t.isEmpty() || t.startsWith("#")) {
			return;
		}
		int sp = t.indexOf(' ');
		String name = sp < 0 ? t : t.substring(0, sp);
		String args = sp < 0 ? "" : t.substring(sp + 1).trim();
		Command c = commands.get(name);
		out.println("> " + t);
		try {
			if (c == null) {
				throw new IllegalArgumentException("unknown action " + name + "; known: " + commands.keySet());
			}
			c.run(this, args);
		} catch (Exception e) {
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			errors++;
			out.println("! " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
		} finally {
			// every action is one request of the host: its thread cache ends with it
			ThreadCache.clear();
		}
	}

	private static void rows(Shell shell, String args) {
		String[] parts = args.split("\\s+", 2);
		String fields = parts.length > 1 ? parts[1].replace(" ", "") : null;
		if (fields == null) {
			List<String> names = new ArrayList<>();
			for (IDataEntityProperty p : EntityStore.type(parts[0]).getProperties()) {
				if (!(p instanceof DynamicCollectionProperty || p instanceof DynamicRefIdProperty)) {
					names.add(p.getName());
				}
			}
			fields = String.join(",", names);
		}
		DynamicObjectCollection rows = EntityStore.query(parts[0], fields, null, "id", -1);
		shell.out.println(fields.replace(",", " | "));
		for (DynamicObject row : rows) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < row.getDynamicObjectType().getProperties().size(); i++) {
				sb.append(i == 0 ? "" : " | ").append(row.get(i));
			}
			shell.out.println(sb);
		}
		shell.out.println("(" + rows.size() + " rows)");
	}

	private static void call(Shell shell, String args) throws Exception {
		int sp = args.indexOf(' ');
		String target = sp < 0 ? args : args.substring(0, sp);
		List<String> values = tokens(sp < 0 ? "" : args.substring(sp + 1));
		int dot = target.lastIndexOf('.');
		String owner = target.substring(0, dot);
		Object instance = null;
		int paren = owner.indexOf('(');
		if (owner.startsWith("$") && ScriptCommands.has(owner.substring(1))) {
			instance = ScriptCommands.get(owner.substring(1));
		} else if (paren > 0) {
			instance = construct(Class.forName(owner.substring(0, paren)),
					tokens(owner.substring(paren + 1, owner.lastIndexOf(')')).replace(',', ' ')));
		}
		Class<?> cls = instance != null ? instance.getClass() : Class.forName(owner);
		String methodName = target.substring(dot + 1);
		Method found = null;
		for (Method m : cls.getMethods()) {
			if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers()) == (instance == null)
					&& m.getParameterCount() == values.size()) {
				found = m;
				break;
			}
		}
		if (found == null) {
			throw new NoSuchMethodException(target + " with " + values.size() + " arguments");
		}
		Object[] params = new Object[values.size()];
		for (int i = 0; i < params.length; i++) {
			params[i] = convert(values.get(i), found.getParameterTypes()[i], found.getGenericParameterTypes()[i]);
		}
		Object result = found.invoke(instance, params);
		if (found.getReturnType() != void.class) {
			shell.out.println("= " + (result instanceof String ? result : SerializationUtils.toJsonString(result)));
		}
	}

	/** A new object of the class, made by its public constructor that takes as many plain arguments. */
	private static Object construct(Class<?> cls, List<String> values) throws Exception {
		for (Constructor<?> c : cls.getConstructors()) {
			if (c.getParameterCount() == values.size()) {
				Object[] params = new Object[values.size()];
				for (int i = 0; i < params.length; i++) {
					params[i] = convert(values.get(i), c.getParameterTypes()[i], c.getGenericParameterTypes()[i]);
				}
				return c.newInstance(params);
			}
		}
		throw new NoSuchMethodException(cls.getName() + " constructor with " + values.size() + " arguments");
	}

	/** Splits arguments at spaces, keeping "quoted strings" and JSON {objects} and [arrays] whole. */
	static List<String> tokens(String text) {
		List<String> out = new ArrayList<>();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			int start = i;
			if (c == '"') {
				i++;
				while (i < text.length() && text.charAt(i) != '"') {
					i += text.charAt(i) == '\\' ? 2 : 1;
				}
				i++;
			} else if (c == '{' || c == '[') {
				int depth = 0;
				boolean inString = false;
				for (; i < text.length(); i++) {
					char d = text.charAt(i);
					if (d == '"' && text.charAt(i - 1) != '\\') {
						inString = !inString;
					} else if (!inString && (d == '{' || d == '[')) {
						depth++;
					} else if (!inString && (d == '}' || d == ']') && --depth == 0) {
						i++;
						break;
					}
				}
			} else {
				while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
					i++;
				}
			}
			out.add(text.substring(start, Math.min(i, text.length())));
		}
		return out;
	}

	private static Object convert(String v, Class<?> type, Type generic) {
		if ("null".equals(v)) {
			return null;
		}
		if (v.startsWith("$") && ScriptCommands.has(v.substring(1))) {
			return ScriptCommands.get(v.substring(1));
		}
		if (type == String.class) {
			return v.startsWith("\"") ? JSON.parse(v) : v;
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(v);
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(v);
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(v);
		}
		if (type == BigDecimal.class) {
			return new BigDecimal(v);
		}
		if (type == Object.class) {
			return v.startsWith("\"") || v.startsWith("{") || v.startsWith("[") ? JSON.parse(v) : v;
		}
		return JSON.parseObject(v, generic);
	}
}
