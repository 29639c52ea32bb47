package kd.fi.bcm.common.enums.adjust;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The org scope a row of a general adjustment template is made for (its Entity column): the
 * adjustment's own org, or, for a process kept on an org's place under its parent (eliminations),
 * the orgs directly below the merge node or all the leaf orgs below it.
 */
public enum CommonAdjustOrgScopeEnum {

	SELF("self", new MultiLangEnumBridge("本组织", "CommonAdjustOrgScopeEnum_0", "fi-bcm-common")),
	BASE("base", new MultiLangEnumBridge("直接下级组织", "CommonAdjustOrgScopeEnum_1", "fi-bcm-common")),
	LEAF("leaf", new MultiLangEnumBridge("明细下级组织", "CommonAdjustOrgScopeEnum_2", "fi-bcm-common"));

	private final String key;
	private final MultiLangEnumBridge text;

	CommonAdjustOrgScopeEnum(String key, MultiLangEnumBridge text) {
		this.key = key;
		this.text = text;
	}

	public String getKey() {
		return key;
	}

	public String getText() {
		return text.loadKDString();
	}

	/** The scopes a row of an adjustment of the process may take. */
	public static List<CommonAdjustOrgScopeEnum> createOrgScopeEnum(String processNumber) {
		// A process kept on an org's place under its parent gets BASE and LEAF, any other only
		// SELF; never all three. Neither list may be added to: one is fixed-size, the other
		// immutable.
		return OrgRelaProcessMembPool.isRelaProcess(processNumber) ? Arrays.asList(BASE, LEAF)
				: Collections.singletonList(SELF);
	}

	/** The scope with the key or the text typed; null for none. */
	public static CommonAdjustOrgScopeEnum search(String input) {
		if (input == null) {
			return null;
		}
		String text = input.trim();
		for (CommonAdjustOrgScopeEnum e : values()) {
			// The input is trimmed first. The key match ignores case, so "SELF" gives SELF. The
			// localized text must match exactly.
			if (e.key.equalsIgnoreCase(text) || e.getText().equals(text)) {
				return e;
			}
		}
		return null;
	}
}
