package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * The kinds of report templates (bcm_templateentity "templatetype"). The common ones are the
 * templates a user fills in; the others are made for one purpose (adjustment or elimination
 * templates).
 */
public enum TemplateTypeEnum {

	COMMON("0", true),
	FLOAT("1", true),
	ADJUST("2", false),
	ELIMINATION("3", false);

	private final String type;
	private final boolean common;

	TemplateTypeEnum(String type, boolean common) {
		this.type = type;
		this.common = common;
	}

	public String getType() {
		return type;
	}

	/** The codes of the common template kinds. */
	public static String[] getCommonTemplateType() {
		List<String> types = new ArrayList<>();
		for (TemplateTypeEnum e : values()) {
			// Only the flag decides. Setting it true on a new constant adds that kind to every
			// caller's list of common templates.
			if (e.common) {
				types.add(e.type);
			}
		}
		// The array follows declaration order, currently {"0", "1"}.
		return types.toArray(new String[0]);
	}
}
