package kd.fi.bcm.common.msservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.common.msservice.param.ConvertParam;

/**
 * Calls the application's services (the calculation and conversion services of the application,
 * which may run in another process) through the host's service dispatch.
 */
public final class MsServiceHelper {

	private MsServiceHelper() {
	}

	/** Runs the method of the service of the cloud's application with the arguments; its result. */
	public static Object invokeService(String cloudId, String appId, String serviceName, String methodName, Object[] args) {
		// Every call of this class goes through here, so the host picks the process that runs the
		// service.
		return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, args);
	}

	/**
	 * Consolidates one org node of a merge run (the consolidation service of the application's
	 * calculation node): the run's context and the node as their JSON texts. A failure of the
	 * service reaches the caller.
	 */
	public static void invokeCslService(String ctx, String node) {
		// The service's result, if any, is dropped. Only a thrown failure tells the caller
		// anything.
		invokeService("fi", "bcm_calcnode", "CslService", "consolidate", new Object[]{ctx, node});
	}

	/**
	 * Converts the org of a run (the run's context as its JSON text) into its parent's currency (the
	 * conversion service of the application's calculation node); the error it reports (converted:
	 * empty).
	 */
	public static String invokeMcConvertService(String ctx) {
		Object result = invokeService("fi", "bcm_calcnode", "McConvertService", "convert", new Object[]{ctx});
		// A service that returns nothing counts as converted, so callers test for an empty string.
		return result == null ? "" : result.toString();
	}

	/**
	 * Runs the method of a service of an application whose services the factory of the class path
	 * serves; the host routes the call by the application and the service's name, the factory class
	 * telling only how the other side makes the service.
	 */
	public static Object invokeBizServiceByGivenClassPath(String cloudId, String appId, String clazzPath, String serviceName,
			String methodName, Object[] args) {
		return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, args);
	}

	/** Converts currencies as the parameter says; the errors the conversion service reports (none: empty). */
	public static List<String> invokeConvertService(ConvertParam param) {
		// The parameter travels as its JSON text, so the service sees only what toString writes.
		Object result = invokeService("fi", "bcm", "ConvertService", "convert", new Object[]{param.toString()});
		List<String> errors = new ArrayList<>();
		// The service may answer with a list of messages or with one message. Null entries and a
		// blank text add nothing, and any other answer counts as no errors.
		if (result instanceof Collection) {
			for (Object e : (Collection<?>) result) {
				if (e != null) {
					errors.add(e.toString());
				}
			}
		} else if (result instanceof String && !((String) result).trim().isEmpty()) {
			errors.add((String) result);
		}
		return errors;
	}
}
