package kd.bos.script.jsengine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import kd.bos.exception.KDBizException;
import kd.bos.script.ScriptConfig;
import kd.bos.script.ScriptInfo;
import kd.bos.script.VarProvider;
import kd.bos.script.jsengine.mate.KContextEnv;

/**
 * Stand-in of the host's script context: one script run on one thread, on Rhino (interpreted, ES6
 * language level). It holds the global scope shared by the scripts the run evaluates, resolves
 * global names that no script defined (required classes first, then the {@link VarProvider}),
 * loads required libraries and enforces the run's limits: time (the debug limit for executors in
 * debug mode) and instruction count, checked every {@code observeThreshold} instructions. A run
 * that passes a limit stops with a {@link KDBizException} that scripts cannot catch.
 */
public class KContext {

	private static final ThreadLocal<KContext> CURRENT = new ThreadLocal<>();
	private static final ContextFactory FACTORY = new LimitedFactory();

	private final Context cx;
	private final Global scope;
	private final ClassLoader classLoader;
	private final boolean debug;
	private final Map<String, String> requiredClasses = new LinkedHashMap<>();
	private VarProvider varProvider;
	private long timeout = ScriptConfig.getTimeOut();
	private long debugTimeout = ScriptConfig.getDebugTimeOut();
	private long maxInstructions = -1L;
	private long started;
	private long instructions;
	private int depth;

	private KContext(ClassLoader classLoader, boolean debug) {
		this.classLoader = classLoader;
		this.debug = debug;
		this.cx = FACTORY.enterContext();
		cx.setOptimizationLevel(-1);
		cx.setLanguageVersion(Context.VERSION_ES6);
		cx.setApplicationClassLoader(classLoader);
		cx.setWrapFactory(new KWrapFactory());
		cx.setInstructionObserverThreshold(100000);
		cx.putThreadLocal(KContext.class, this);
		this.scope = new Global(this);
		cx.initSafeStandardObjects(scope);
	}

	/** Starts a script run on this thread (used by the script executor's begin). */
	public static KContext enter(ClassLoader classLoader, boolean debug) {
		if (CURRENT.get() != null) {
			throw new IllegalStateException("a script is already running on this thread");
		}
		KContext k = new KContext(classLoader, debug);
		CURRENT.set(k);
		return k;
	}

	/** The script run of this thread, or null. */
	public static KContext get() {
		return CURRENT.get();
	}

	public void setVarProvider(VarProvider varProvider) {
		this.varProvider = varProvider;
	}

	/**
	 * Makes libraries available to the run. A name is a script library on the class path
	 * ({@code a.b.C} is {@code a/b/C.js}, a name ending in {@code .js} is the path), which is run in
	 * the global scope now; otherwise it is a Java class, bound to its simple name and loaded when a
	 * script first uses it.
	 */
	public void require(String[] names) {
		for (String name : names) {
			String path = name.endsWith(".js") ? name : name.replace('.', '/') + ".js";
			InputStream in = classLoader.getResourceAsStream(path);
			if (in != null) {
				evaluate(name, read(in, path));
			} else {
				requiredClasses.put(name.substring(name.lastIndexOf('.') + 1), name);
			}
		}
	}

	/**
	 * Sets the run's limits: time in milliseconds (normal and debug; 0 or less for none), the most
	 * instructions (-1 for no limit) and how many instructions pass between checks.
	 */
	public void setLimit(long timeout, long debugTimeout, long maxInstructions, int observeThreshold) {
		this.timeout = timeout;
		this.debugTimeout = debugTimeout;
		this.maxInstructions = maxInstructions;
		cx.setInstructionObserverThreshold(Math.max(observeThreshold, 0));
	}

	/** The Rhino context of the run. */
	public Context getRhinoContext() {
		return cx;
	}

	/** Runs scripts in order in the global scope and returns the last one's value as a Java value. */
	public Object evaluate(ScriptInfo[] scripts) {
		Object result = null;
		for (ScriptInfo s : scripts) {
			result = evaluate(s.getName(), s.getContent());
		}
		return toJava(result);
	}

	private Object evaluate(String name, String source) {
		if (CURRENT.get() != this) {
			throw new IllegalStateException("script run " + name + " outside its thread or after its end");
		}
		if (depth++ == 0) {
			started = System.currentTimeMillis();
			instructions = 0;
		}
		try {
			return cx.evaluateString(scope, source == null ? "" : source, name, 1, null);
		} finally {
			depth--;
		}
	}

	/** Ends the run: the thread has no script run any more; its Rhino context is left by {@link KContextEnv#exit()}. */
	public void end() {
		if (CURRENT.get() == this) {
			CURRENT.remove();
		}
		cx.removeThreadLocal(KContext.class);
		KContextEnv.ended();
	}

	/** A script value as a Java value: undefined is null, text a String, wrapped objects unwrapped. */
	public static Object toJava(Object value) {
		if (value == null || value instanceof Undefined) {
			return null;
		}
		if (value instanceof Wrapper) {
			return ((Wrapper) value).unwrap();
		}
		if (value instanceof CharSequence && !(value instanceof String)) {
			return value.toString();
		}
		return value;
	}

	Scriptable scope() {
		return scope;
	}

	private void observe(int count) {
		instructions += count;
		if (maxInstructions > 0 && instructions > maxInstructions) {
			throw new KDBizException("script stopped: more than " + maxInstructions + " instructions");
		}
		long limit = debug ? debugTimeout : timeout;
		long ran = System.currentTimeMillis() - started;
		if (limit > 0 && depth > 0 && ran > limit) {
			throw new KDBizException("script stopped: it ran " + ran + " ms, longer than its limit of " + limit + " ms");
		}
	}

	/** A global name no script defined: a required class, else the provider's variable; null when neither. */
	private Object lookup(String name) {
		String className = requiredClasses.get(name);
		if (className != null) {
			Class<?> type;
			try {
				type = Class.forName(className, true, classLoader);
			} catch (ClassNotFoundException e) {
				throw Context.reportRuntimeError("required library " + className + " is neither a script on the class path nor a class");
			}
			Scriptable wrapped = cx.getWrapFactory().wrapJavaClass(cx, scope, type);
			scope.defineProperty(name, wrapped, ScriptableObject.READONLY);
			return wrapped;
		}
		if (varProvider == null) {
			return null;
		}
		Object v = varProvider.get(name, this);
		return v == null ? null : cx.getWrapFactory().wrap(cx, scope, v, null);
	}

	private boolean knows(String name) {
		String className = requiredClasses.get(name);
		if (className != null) {
			try {
				Class.forName(className, false, classLoader);
				return true;
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
		try {
			return varProvider != null && varProvider.get(name, this) != null;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static String read(InputStream in, String path) {
		try (InputStream s = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = s.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read script library " + path + ": " + e.getMessage(), e);
		}
	}

	/** The global scope: standard objects, what scripts define, then required classes and provided variables. */
	private static final class Global extends ScriptableObject {

		private static final long serialVersionUID = 1L;
		private final transient KContext owner;

		Global(KContext owner) {
			this.owner = owner;
		}

		@Override
		public String getClassName() {
			return "global";
		}

		@Override
		public Object get(String name, Scriptable start) {
			Object v = super.get(name, start);
			if (v != NOT_FOUND || start != this) {
				return v;
			}
			Scriptable proto = getPrototype();
			if (proto != null && ScriptableObject.hasProperty(proto, name)) {
				return NOT_FOUND;
			}
			Object found = owner.lookup(name);
			return found == null ? NOT_FOUND : found;
		}

		@Override
		public boolean has(String name, Scriptable start) {
			return super.has(name, start) || (start == this && owner.knows(name));
		}
	}

	/** Rhino contexts that report instruction counts to the run's limits. */
	private static final class LimitedFactory extends ContextFactory {
		@Override
		protected void observeInstructionCount(Context cx, int instructionCount) {
			Object k = cx.getThreadLocal(KContext.class);
			if (k instanceof KContext) {
				((KContext) k).observe(instructionCount);
			}
		}
	}
}
