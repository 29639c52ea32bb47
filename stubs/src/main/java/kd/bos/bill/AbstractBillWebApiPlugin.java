package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;

/**
 * Stand-in of the host's base of a web API plug-in: the host calls doCustomService with the call's
 * context and returns its result to the caller. A plug-in serves either the context or, by
 * default, the data posted.
 */
public abstract class AbstractBillWebApiPlugin {

	public ApiResult doCustomService(WebApiContext ctx) {
		return doCustomService(ctx.getData());
	}

	public ApiResult doCustomService(Map<String, Object> params) {
		throw new UnsupportedOperationException(getClass().getName() + " serves no call with posted data");
	}

	/** The version of the API the plug-in serves. */
	public String getVersion() {
		return "1.0";
	}
}
