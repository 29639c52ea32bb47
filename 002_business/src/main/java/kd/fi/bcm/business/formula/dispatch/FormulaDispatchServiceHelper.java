package kd.fi.bcm.business.formula.dispatch;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;
import kd.fi.bcm.business.formula.register.ExternalFormulaServiceConfig;
import kd.fi.bcm.common.msservice.MsServiceHelper;

/**
 * Hands the calls of an external formula to the service of the application that computes it (as
 * registered for the formula) and reads its answer.
 */
public final class FormulaDispatchServiceHelper {

	private FormulaDispatchServiceHelper() {
	}

	/**
	 * Sends the calls (DispatchParams JSON) to the formula's service, its batch method for a batch;
	 * the answer by call key (a map per call: v and type, or for a batch success, v and failmsg);
	 * null when the service gives no answer. A formula with no service is refused.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> dispatchCalculate2MService(String formulaName, String paramJson, boolean isBatch) {
		ExternalFormulaServiceConfig service = ExternalFormulaLoader.getInstance().getFormulaServiceConfig(formulaName);
		String method = isBatch ? service.getBatchMethod() : service.getMethod();
		Object result;
		if (StringUtils.isNotEmpty(service.getClazzPath())) {
			result = MsServiceHelper.invokeBizServiceByGivenClassPath(service.getCloudId(), service.getAppId(), service.getClazzPath(),
					service.getService(), method, new Object[] { paramJson });
		} else {
			result = MsServiceHelper.invokeService(service.getCloudId(), service.getAppId(), service.getService(), method,
					new Object[] { paramJson });
		}
		if (result == null) {
			return null;
		}
		if (result instanceof Map) {
			return (Map<String, Object>) result;
		}
		return JSON.parseObject(result.toString());
	}
}
