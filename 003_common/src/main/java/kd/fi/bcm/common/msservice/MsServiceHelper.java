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
		return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, args);
	}

	/** Converts currencies as the parameter says; the errors the conversion service reports (none: empty). */
	public static List<String> invokeConvertService(ConvertParam param) {
		Object result = invokeService("fi", "bcm", "ConvertService", "convert", new Object[]{param.toString()});
		List<String> errors = new ArrayList<>();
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
