package kd.fi.bcm.business.upgrade;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The base of the application's data upgrades: a subclass brings the data of an earlier version up
 * to the current one in {@link #upgrade} and then calls this one, whose result tells the upgrade
 * framework which upgrade ran and that it succeeded.
 */
public class BcmUpgradeService {

	/**
	 * getClass() makes the log and the result name the running subclass, not this class.
	 */
	protected final Log log = LogFactory.getLog(getClass());

	/** The result of the upgrade: {"success": true, "upgrade": the upgrade's class name}. */
	public Map<String, Object> upgrade() {
		// Without an override, this returns success and changes no data.
		return success();
	}

	/** The result of an upgrade that ran through: {"success": true, "upgrade": the upgrade's class name}. */
	protected Map<String, Object> success() {
		// A LinkedHashMap keeps "success" before "upgrade" in the result's order.
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("success", Boolean.TRUE);
		result.put("upgrade", getClass().getName());
		log.info("upgrade done: " + getClass().getName());
		return result;
	}
}
