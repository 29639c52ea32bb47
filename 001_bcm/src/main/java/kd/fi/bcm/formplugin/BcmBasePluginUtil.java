package kd.fi.bcm.formplugin;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Helpers of the project's form plug-ins.
 */
public class BcmBasePluginUtil {

	/** The dimension type of models in the host's permissions. */
	private static final String DIM_MODEL = "DIM_BCM_MODEL";

	/**
	 * Static helpers only; no instances.
	 */
	private BcmBasePluginUtil() {
	}

	/**
	 * 1 when the user holds the permission item of the entity (a form) in the application (its id)
	 * on the model, else 0.
	 */
	public static int checkPermission(long userId, long modelId, String appId, String entityId, String permItemId) {
		// Models are the permission dimension here: the model's id is the value checked under
		// DIM_MODEL.
		return PermissionServiceHelper.checkPermission(userId, DIM_MODEL, modelId, appId, entityId, permItemId);
	}
}
