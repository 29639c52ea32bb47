package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The parameters of a model (bcm_configsetting): one row per model and parameter code (CM006,
 * isAdjustHierarchyIC, ...) keeping the value as text. A switch is on when its value is "1" or
 * "true"; a parameter without a row is off.
 */
public class ConfigServiceHelper {

	private static final String ENTITY = "bcm_configsetting";

	private ConfigServiceHelper() {
	}

	/** Whether the model's switch with the code is on. */
	public static boolean getBoolParam(long modelId, String number) {
		DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value",
				new QFBuilder("model", "=", modelId).add("number", "=", number).toArray());
		if (row == null) {
			return false;
		}
		String value = row.getString("value");
		// The value is trimmed before it is compared: "1", "TRUE" and " true " are on; "0",
		// "false", "yes" and an empty value are off.
		return value != null && ("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
	}

	/**
	 * Whether the option of the model's parameter made of several switches is on: the parameter's
	 * value lists the options switched on, separated by commas (CM003 "1,3").
	 */
	public static boolean getBoolChildParam(long modelId, String number, String option) {
		DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value",
				new QFBuilder("model", "=", modelId).add("number", "=", number).toArray());
		if (row == null || row.getString("value") == null) {
			return false;
		}
		// Each option is trimmed and compared whole: with "1, 3", option "3" is on and option "13"
		// is off.
		for (String on : row.getString("value").split(",")) {
			if (on.trim().equals(option)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the global switch with the code is on: a parameter of no model (model 0). */
	public static boolean getGlobalBoolParam(String number) {
		// Global parameters are the rows with model 0.
		return getBoolParam(0L, number);
	}

	/** Sets the value of the model's parameter with the code (the row is created when missing). */
	public static void setParam(long modelId, String number, String value) {
		// Loaded, not queried, so that the row can be changed and saved; the value is stored as
		// given, null included.
		DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "value",
				new QFBuilder("model", "=", modelId).add("number", "=", number).toArray());
		if (row == null) {
			row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
			row.set("model", modelId);
			row.set("number", number);
		}
		row.set("value", value);
		SaveServiceHelper.save(new DynamicObject[] { row });
	}

	/** A switch's value as kept ("1", "true", a flag): whether it is on; null is off. */
	public static boolean resolverConfigParam(Object value) {
		// A Boolean is used as it is; any other value is compared by its trimmed text.
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		String text = value == null ? "" : value.toString().trim();
		return "1".equals(text) || "true".equalsIgnoreCase(text);
	}
}
