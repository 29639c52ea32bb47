package kd.fi.bcm.common.proxy;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * Wraps an object in a proxy of its class whose every call goes through {@link #intercept} (which
 * decides whether and how the wrapped object is called). The proxy is a subclass of the object's
 * class made with one of its constructors, so it can stand where the object stands.
 */
public abstract class Interceptor implements MethodInterceptor {

	/**
	 * The object the calls go to. The proxy is a separate instance of the same class, with fields
	 * of its own.
	 */
	protected final Object target;
	private final ClassLoader classLoader;

	/**
	 * @param target the object whose calls are intercepted
	 * @param classLoader the loader of the proxy class (null: the target class's loader)
	 */
	protected Interceptor(Object target, ClassLoader classLoader) {
		this.target = target;
		this.classLoader = classLoader;
	}

	public Object getTarget() {
		return target;
	}

	/** A proxy made with the class's no-argument constructor. */
	public Object createProxy() {
		// Fails when the class is final or has no no-argument constructor the proxy can call.
		return enhancer().create();
	}

	/** A proxy made with the class's constructor of these parameter types and the arguments. */
	public Object createProxy(Class[] argumentTypes, Object[] arguments) {
		// The types pick the constructor, and the arguments must match them in count and order.
		return enhancer().create(argumentTypes, arguments);
	}

	private Enhancer enhancer() {
		Enhancer enhancer = new Enhancer();
		// The runtime class of the object, so methods added by its subclass are intercepted too.
		enhancer.setSuperclass(target.getClass());
		// Every method of the proxy goes to intercept, which then decides whether the target is
		// called.
		enhancer.setCallback(this);
		// With no loader given, the proxy class is defined in the target class's loader, so it can
		// see that class.
		enhancer.setClassLoader(classLoader != null ? classLoader : target.getClass().getClassLoader());
		return enhancer;
	}

	@Override
	public abstract Object intercept(Object proxy, Method method, Object[] args, MethodProxy methodProxy) throws Throwable;
}
