package kd.bos.script;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.script.jsengine.KContext;
import kd.bos.script.util.SimpleScriptInfo;

/**
 * Stand-in of the host's script executor, on Rhino. A run is {@link #begin()} (a
 * {@link KContext} is bound to the thread and the initializers given to {@link #init} run on it),
 * any number of {@link #exec} calls sharing one global scope, then {@link #end()}
 * ({@code KContextEnv.exit()} then leaves the thread's Rhino context). {@link #getContext()} is the
 * run's {@code org.mozilla.javascript.Context}. An executor made in debug mode runs under the debug
 * time limit.
 */
public class ScriptExecutor {

	private final ClassLoader classLoader;
	private final boolean debug;
	private final List<Consumer<KContext>> initializers = new ArrayList<>();
	private KContext context;

	public ScriptExecutor(ClassLoader classLoader, boolean debug) {
		this.classLoader = classLoader == null ? ScriptExecutor.class.getClassLoader() : classLoader;
		this.debug = debug;
	}

	/** An executor on the thread's class loader, not in debug mode. */
	public static ScriptExecutor create() {
		return new ScriptExecutor(Thread.currentThread().getContextClassLoader(), false);
	}

	/** Adds an initializer, run on the context at {@link #begin()}. */
	public void init(Consumer<KContext> initializer) {
		initializers.add(initializer);
	}

	public void begin() {
		if (context != null) {
			throw new IllegalStateException("the script executor has begun already");
		}
		context = KContext.enter(classLoader, debug);
		try {
			for (Consumer<KContext> i : initializers) {
				i.accept(context);
			}
		} catch (RuntimeException e) {
			end();
			throw e;
		}
	}

	/** The run's Rhino context, or null outside a run. */
	public Object getContext() {
		return context == null ? null : context.getRhinoContext();
	}

	/** Runs scripts in order; the value of the last one, as a Java value. */
	public Object exec(ScriptInfo[] scripts) {
		if (context == null) {
			throw new IllegalStateException("the script executor has not begun");
		}
		return context.evaluate(scripts);
	}

	/** Runs script texts in order (named script1.js, script2.js...). */
	public Object exec(String[] scripts) {
		ScriptInfo[] infos = new ScriptInfo[scripts.length];
		for (int i = 0; i < scripts.length; i++) {
			infos[i] = new SimpleScriptInfo("script" + (i + 1) + ".js", scripts[i]);
		}
		return exec(infos);
	}

	public void end() {
		if (context != null) {
			KContext k = context;
			context = null;
			k.end();
		}
	}
}
