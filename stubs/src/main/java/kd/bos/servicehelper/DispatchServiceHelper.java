package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in of the host's call of another application's service (a microservice of another
 * cloud/application). No call leaves the process: the stand-in takes the call as the other side
 * would receive it and keeps it, so that a caller (the shell, a test) can see what was handed over.
 * <p>
 * The project's own services (its application "bcm" and sub-applications such as "bcm_calcnode"),
 * and stand-ins of other applications' services, run in-process: each module may ship the resource {@code bos/services.txt} in its main
 * resources; all of them on the class path are read on first use ({@link ServiceRegistry}).
 * Format: plain text, one registration a line; blank lines and lines starting with {@code #} are
 * skipped:
 * <pre>
 * appId.ServiceName=fully.qualified.ImplementingClass
 * </pre>
 * for example {@code bcm.ConvertService=kd.fi.bcm.business.convert.ConvertService}. The
 * cloud id of a call is not part of the key. A service registered twice with different classes is
 * an error; the same line twice counts once. A call of a registered service makes an instance of
 * the class (public no-argument constructor; none for a static method) and runs its public method
 * of the called name whose parameter count is that of the arguments (of several, the first whose
 * parameter types take the arguments), returning its result; an exception of the method reaches
 * the caller. A call of a service that is not registered is only kept and returns null, as a
 * service of another application that does not run here.
 */
public class DispatchServiceHelper {

	/** A call as received: the application, service, method and arguments. */
	public static final class Call {
		private final String cloudId;
		private final String appId;
		private final String serviceName;
		private final String methodName;
		private final List<Object> args;

		Call(String cloudId, String appId, String serviceName, String methodName, Object[] args) {
			this.cloudId = cloudId;
			this.appId = appId;
			this.serviceName = serviceName;
			this.methodName = methodName;
			this.args = args == null ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(args));
		}

		public String getCloudId() {
			return cloudId;
		}

		public String getAppId() {
			return appId;
		}

		public String getServiceName() {
			return serviceName;
		}

		public String getMethodName() {
			return methodName;
		}

		public List<Object> getArgs() {
			return args;
		}

		@Override
		public String toString() {
			return cloudId + "/" + appId + " " + serviceName + "." + methodName + " " + args;
		}
	}

	private static final List<Call> CALLS = Collections.synchronizedList(new ArrayList<>());

	private DispatchServiceHelper() {
	}

	/** Hands the arguments to the method of a service of another application. */
	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
			Object... args) {
		CALLS.add(new Call(cloudId, appId, serviceName, methodName, args));
		ServiceRegistry registry = ServiceRegistry.get();
		if (registry.isRegistered(appId, serviceName)) {
			return registry.invoke(appId, serviceName, methodName, args);
		}
		return null;
	}

	/** The calls received so far, oldest first. */
	public static List<Call> getCalls() {
		synchronized (CALLS) {
			return new ArrayList<>(CALLS);
		}
	}

	/** Forgets the calls received. */
	public static void clearCalls() {
		CALLS.clear();
	}
}
