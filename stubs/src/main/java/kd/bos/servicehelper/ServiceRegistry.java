package kd.bos.servicehelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the host's service registry: which class implements a named service of an
 * application, so that {@link DispatchServiceHelper#invokeBizService} runs the service in-process.
 * Every module may ship the resource {@value #RESOURCE} in its main resources; all of them on the
 * class path are read (ClassLoader.getResources) on first use. Format and rules: see the Javadoc of
 * {@link DispatchServiceHelper}.
 */
public final class ServiceRegistry {

	public static final String RESOURCE = "bos/services.txt";

	private static ServiceRegistry instance;

	/** "appId.ServiceName" -> fully qualified name of the implementing class. */
	private final Map<String, String> classes = new HashMap<>();

	private ServiceRegistry() {
	}

	/** The registrations of every {@value #RESOURCE} on the class path, read once. */
	public static synchronized ServiceRegistry get() {
		if (instance == null) {
			ServiceRegistry r = new ServiceRegistry();
			r.load();
			instance = r;
		}
		return instance;
	}

	private static String key(String appId, String serviceName) {
		return appId + "." + serviceName;
	}

	private void load() {
		try {
			Enumeration<URL> urls = loader().getResources(RESOURCE);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				try (InputStream in = url.openStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
					String line;
					int no = 0;
					while ((line = reader.readLine()) != null) {
						no++;
						String t = line.trim();
						if (t.isEmpty() || t.startsWith("#")) {
							continue;
						}
						int eq = t.indexOf('=');
						int dot = eq < 0 ? -1 : t.substring(0, eq).lastIndexOf('.');
						if (eq < 0 || dot <= 0 || dot == eq - 1 || eq == t.length() - 1) {
							throw new IllegalStateException(url + ":" + no
									+ ": expected appId.ServiceName=fully.qualified.Class: " + t);
						}
						String name = t.substring(0, eq).trim();
						String cls = t.substring(eq + 1).trim();
						String old = classes.putIfAbsent(name, cls);
						if (old != null && !old.equals(cls)) {
							throw new IllegalStateException(url + ":" + no + ": service " + name
									+ " registered twice: " + old + " and " + cls);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + RESOURCE + ": " + e.getMessage(), e);
		}
	}

	private static ClassLoader loader() {
		ClassLoader l = Thread.currentThread().getContextClassLoader();
		return l != null ? l : ServiceRegistry.class.getClassLoader();
	}

	/** Whether a class is registered for the service of the application. */
	public boolean isRegistered(String appId, String serviceName) {
		return classes.containsKey(key(appId, serviceName));
	}

	/**
	 * Runs the public method {@code methodName} of the registered class whose parameter count is that
	 * of the arguments (of several, the first whose parameter types take the arguments), on a new
	 * instance (a static method without one), and returns its result. An exception the method throws
	 * reaches the caller as it was thrown (a checked one wrapped in an IllegalStateException).
	 */
	public Object invoke(String appId, String serviceName, String methodName, Object[] args) {
		String name = classes.get(key(appId, serviceName));
		if (name == null) {
			throw new IllegalStateException("no class registered for service " + key(appId, serviceName));
		}
		Object[] a = args == null ? new Object[0] : args;
		Class<?> cls;
		try {
			cls = Class.forName(name, true, loader());
		} catch (ClassNotFoundException | LinkageError e) {
			throw new IllegalStateException("cannot load " + name + " registered for service "
					+ key(appId, serviceName) + ": " + e, e);
		}
		Method method = find(cls, methodName, a);
		if (method == null) {
			throw new IllegalStateException("service " + key(appId, serviceName) + " (" + name
					+ ") has no public method " + methodName + " taking " + a.length + " argument(s)");
		}
		try {
			Object target = Modifier.isStatic(method.getModifiers()) ? null : cls.getDeclaredConstructor().newInstance();
			return method.invoke(target, a);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException(cause == null ? e.toString() : cause.toString(), cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot run " + name + "." + methodName + " for service "
					+ key(appId, serviceName) + ": " + e, e);
		}
	}

	private static Method find(Class<?> cls, String methodName, Object[] args) {
		List<Method> sameCount = new ArrayList<>();
		for (Method m : cls.getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
				sameCount.add(m);
			}
		}
		for (Method m : sameCount) {
			if (accepts(m.getParameterTypes(), args)) {
				return m;
			}
		}
		return sameCount.isEmpty() ? null : sameCount.get(0);
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		for (int i = 0; i < types.length; i++) {
			Class<?> t = box(types[i]);
			if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> box(Class<?> t) {
		if (!t.isPrimitive()) {
			return t;
		}
		if (t == int.class) {
			return Integer.class;
		}
		if (t == long.class) {
			return Long.class;
		}
		if (t == boolean.class) {
			return Boolean.class;
		}
		if (t == double.class) {
			return Double.class;
		}
		if (t == float.class) {
			return Float.class;
		}
		if (t == short.class) {
			return Short.class;
		}
		if (t == byte.class) {
			return Byte.class;
		}
		return Character.class;
	}
}
