package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in of the host's call of another application's service (a microservice of another
 * cloud/application). No other application runs here and no call leaves the process: the
 * stand-in takes the call as the other side would receive it and keeps it, so that a caller (the
 * shell, a test) can see what was handed over. It returns null, as a service of no result does.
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
