package kd.fi.bcm.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.exception.KDBizException;

/**
 * Calls code that a module cannot import (a class of a module built after it) by the class's
 * name.
 */
public final class InvokeUtils {

	private InvokeUtils() {
	}

	/**
	 * Runs the public static method of the class that has the name and takes the arguments (as
	 * many, each of the parameter's type or null for an object parameter) and returns its result.
	 * An exception the method throws reaches the caller as it is (a checked one wrapped).
	 */
	public static Object invokeStaticMethod(String className, String methodName, Object... params) {
		// A null array means no arguments.
		Object[] args = params == null ? new Object[0] : params;
		Class<?> type;
		try {
			// The context loader is tried first, since the class may sit in a module that this
			// class's own loader cannot see.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			type = Class.forName(className, true, loader == null ? InvokeUtils.class.getClassLoader() : loader);
		} catch (ClassNotFoundException e) {
			throw new KDBizException(String.format("class %s is not available", className));
		}
		Method method = find(type, methodName, args);
		try {
			return method.invoke(null, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			// A checked exception reaches the caller only as its text.
			throw new KDBizException(String.format("%s.%s failed: %s", className, methodName, cause));
		} catch (IllegalAccessException e) {
			throw new KDBizException(String.format("%s.%s cannot be called: %s", className, methodName, e.getMessage()));
		}
	}

	private static Method find(Class<?> type, String methodName, Object[] args) {
		// getMethods gives public methods, inherited ones too, in no fixed order; when two
		// overloads accept the same arguments, either may be run.
		for (Method m : type.getMethods()) {
			if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == args.length
					&& accepts(m.getParameterTypes(), args)) {
				return m;
			}
		}
		throw new KDBizException(String.format("%s has no static method %s for %d arguments", type.getName(), methodName, args.length));
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		for (int i = 0; i < types.length; i++) {
			// Arguments arrive boxed, so a primitive parameter is matched by its wrapper, with no
			// widening: an Integer does not fit a long parameter.
			Class<?> t = types[i].isPrimitive() ? box(types[i]) : types[i];
			// A null fits only an object parameter.
			if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> box(Class<?> primitive) {
		if (primitive == long.class) {
			return Long.class;
		} else if (primitive == int.class) {
			return Integer.class;
		} else if (primitive == boolean.class) {
			return Boolean.class;
		} else if (primitive == double.class) {
			return Double.class;
		} else if (primitive == float.class) {
			return Float.class;
		} else if (primitive == short.class) {
			return Short.class;
		} else if (primitive == byte.class) {
			return Byte.class;
		}
		// Only char is left, as void is never a parameter type.
		return Character.class;
	}
}
