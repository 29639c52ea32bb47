package kd.bos.script.jsengine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaMethod;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.Wrapper;

import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptObject;

/**
 * Stand-in of the host's wrapping of Java objects for scripts. Every object keeps Rhino's view
 * (public methods, fields, bean properties; lists and maps as Rhino shows them) and adds two
 * things: a script function passed for a {@link ScriptFunction} parameter arrives as a
 * ScriptFunction, and a {@link ScriptObject} answers names and elements it lacks through its
 * {@code __getUndefinedProperty} / {@code __getUndefinedElement}. Objects turn into text (their
 * {@code toString}) when a script needs a primitive value of them.
 */
public class KWrapFactory extends WrapFactory {

	@Override
	public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType) {
		if (javaObject instanceof List || javaObject instanceof Map) {
			return super.wrapAsJavaObject(cx, scope, javaObject, staticType);
		}
		return new KJavaObject(scope, javaObject, staticType);
	}

	/** Names Rhino itself asks objects for; never sent to the undefined-property lookup. */
	private static final Set<String> ENGINE_NAMES = new HashSet<>(Arrays.asList("toJSON", "valueOf", "constructor",
			"prototype", "__iterator__", "__proto__", "__parent__", "then"));

	private static final Map<String, Boolean> TAKES_FUNCTION = new ConcurrentHashMap<>();
	private static final Map<String, Method> LOOKUPS = new ConcurrentHashMap<>();
	private static final Method NONE;

	static {
		try {
			NONE = Object.class.getMethod("toString");
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A Java object as scripts see it. */
	static final class KJavaObject extends NativeJavaObject {

		private static final long serialVersionUID = 1L;

		KJavaObject(Scriptable scope, Object javaObject, Class<?> staticType) {
			super(scope, javaObject, staticType);
		}

		@Override
		public Object get(String name, Scriptable start) {
			if (super.has(name, start)) {
				Object v = super.get(name, start);
				if (v instanceof NativeJavaMethod && takesFunction(javaObject.getClass(), name)) {
					return new FunctionArguments((NativeJavaMethod) v, getParentScope());
				}
				return v;
			}
			if (javaObject instanceof ScriptObject && !ENGINE_NAMES.contains(name)) {
				boolean identifier = isIdentifier(name);
				Method first = lookup(javaObject.getClass(), identifier ? "__getUndefinedProperty" : "__getUndefinedElement");
				Method second = lookup(javaObject.getClass(), identifier ? "__getUndefinedElement" : "__getUndefinedProperty");
				Method m = first != null ? first : second;
				if (m != null) {
					return invoke(m, name);
				}
			}
			return NOT_FOUND;
		}

		@Override
		public Object get(int index, Scriptable start) {
			if (javaObject instanceof ScriptObject) {
				Method m = lookup(javaObject.getClass(), "__getUndefinedElement");
				if (m == null) {
					m = lookup(javaObject.getClass(), "__getUndefinedProperty");
				}
				if (m != null) {
					return invoke(m, String.valueOf(index));
				}
			}
			return super.get(index, start);
		}

		@Override
		public Object getDefaultValue(Class<?> hint) {
			if (javaObject instanceof Number || javaObject instanceof Boolean) {
				return super.getDefaultValue(hint);
			}
			return javaObject.toString();
		}

		private Object invoke(Method m, String key) {
			Object result;
			try {
				result = m.invoke(javaObject, key);
			} catch (InvocationTargetException e) {
				throw Context.throwAsScriptRuntimeEx(e.getCause());
			} catch (IllegalAccessException e) {
				throw Context.throwAsScriptRuntimeEx(e);
			}
			Context cx = Context.getCurrentContext();
			return cx.getWrapFactory().wrap(cx, getParentScope(), result, null);
		}
	}

	private static boolean isIdentifier(String name) {
		if (name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
			return false;
		}
		for (int i = 1; i < name.length(); i++) {
			if (!Character.isJavaIdentifierPart(name.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** The public lookup method of a class ({@code name(String)} or {@code name(Object)}), or null. */
	private static Method lookup(Class<?> type, String name) {
		Method m = LOOKUPS.computeIfAbsent(type.getName() + "#" + name, k -> {
			for (Class<?> p : new Class<?>[]{String.class, Object.class}) {
				try {
					return type.getMethod(name, p);
				} catch (NoSuchMethodException e) {
					// try the next parameter type
				}
			}
			return NONE;
		});
		return m == NONE ? null : m;
	}

	private static boolean takesFunction(Class<?> type, String name) {
		return TAKES_FUNCTION.computeIfAbsent(type.getName() + "#" + name, k -> {
			for (Method m : type.getMethods()) {
				if (m.getName().equals(name)) {
					for (Class<?> p : m.getParameterTypes()) {
						if (p == ScriptFunction.class) {
							return true;
						}
					}
				}
			}
			return false;
		});
	}

	/** A Java method that takes script functions: they are passed as ScriptFunction objects. */
	private static final class FunctionArguments extends BaseFunction {

		private static final long serialVersionUID = 1L;
		private final NativeJavaMethod method;

		FunctionArguments(NativeJavaMethod method, Scriptable scope) {
			this.method = method;
			setParentScope(scope);
			setPrototype(ScriptableObject.getFunctionPrototype(scope));
		}

		@Override
		public String getFunctionName() {
			return method.getFunctionName();
		}

		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			Object[] converted = args.clone();
			for (int i = 0; i < converted.length; i++) {
				Object a = converted[i];
				if (a instanceof Function && !(a instanceof Wrapper) && !(a instanceof NativeJavaMethod)
						&& !(a instanceof FunctionArguments)) {
					Scriptable top = ScriptableObject.getTopLevelScope(scope);
					converted[i] = new NativeJavaObject(top, new ScriptFunctionImpl((Function) a, top), ScriptFunction.class);
				}
			}
			return method.call(cx, scope, thisObj, converted);
		}
	}

	/** A script function seen from Java. */
	private static final class ScriptFunctionImpl implements ScriptFunction {

		private final Function function;
		private final Scriptable scope;

		ScriptFunctionImpl(Function function, Scriptable scope) {
			this.function = function;
			this.scope = scope;
		}

		@Override
		public Object call(Object[] args) {
			Context cx = Context.getCurrentContext();
			if (cx == null) {
				throw new IllegalStateException("a script function was called outside its script run");
			}
			Object[] jsArgs = new Object[args == null ? 0 : args.length];
			for (int i = 0; i < jsArgs.length; i++) {
				jsArgs[i] = cx.getWrapFactory().wrap(cx, scope, args[i], null);
			}
			return KContext.toJava(function.call(cx, scope, scope, jsArgs));
		}

		@Override
		public String toString() {
			return "ScriptFunction[" + (function instanceof BaseFunction ? ((BaseFunction) function).getFunctionName() : "") + "]";
		}
	}
}
