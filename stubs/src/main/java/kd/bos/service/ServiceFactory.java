package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.log.api.ILogService;
import kd.bos.log.service.LogServiceImpl;

/**
 * Stand-in of the host's service locator: the host's services by their interface, one instance
 * each in this JVM.
 */
public class ServiceFactory {

	private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

	static {
		SERVICES.put(ILogService.class, new LogServiceImpl());
	}

	private ServiceFactory() {
	}

	public static <T> T getService(Class<T> type) {
		Object service = SERVICES.get(type);
		if (service == null) {
			throw new IllegalArgumentException("the host offers no service " + type.getName());
		}
		return type.cast(service);
	}
}
