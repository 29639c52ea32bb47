package kd.fi.bcm.business.formula.register;

/**
 * Where the service that computes an external formula runs: its cloud, application, service name,
 * the method computing single calls, the method computing batches and, for an application whose
 * services a factory of its own serves, that factory's class path.
 */
public class ExternalFormulaServiceConfig {

	private String cloudId;
	private String appId;
	private String service;
	private String method;
	private String batchMethod;
	/**
	 * Null when the registration has no clazzPath.
	 */
	private String clazzPath;

	public String getCloudId() {
		return cloudId;
	}

	public void setCloudId(String cloudId) {
		this.cloudId = cloudId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/** The method computing a batch; the single-call method when none is set. */
	public String getBatchMethod() {
		// An empty text counts as unset too: batchMethod "" with method "calc" gives "calc". Null
		// when both are unset.
		return batchMethod == null || batchMethod.isEmpty() ? method : batchMethod;
	}

	public void setBatchMethod(String batchMethod) {
		this.batchMethod = batchMethod;
	}

	public String getClazzPath() {
		return clazzPath;
	}

	public void setClazzPath(String clazzPath) {
		this.clazzPath = clazzPath;
	}
}
