package kd.fi.bcm.common.enums.integration;

import kd.bos.dataentity.resource.ResManager;

/**
 * How an integration scheme's data goes into the model (bcm_isimportmode "importmode"): the new
 * data replaces the data of its context, or is added to it.
 */
public enum ISImpModeEnum {

	COVER("1", "覆盖"),
	ADD("2", "累加");

	private final String code;
	private final String name;

	ISImpModeEnum(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		// The resource key uses ordinal(), so reordering or inserting constants makes a constant
		// load another's translation.
		return ResManager.loadKDString(name, "ISImpModeEnum_" + ordinal(), "fi-bcm-common");
	}

	/** The name of the mode with the code; null when no mode has it. */
	public static String getNameByCode(String code) {
		for (ISImpModeEnum e : values()) {
			// A null code matches nothing and gives null.
			if (e.code.equals(code)) {
				return e.getName();
			}
		}
		return null;
	}
}
