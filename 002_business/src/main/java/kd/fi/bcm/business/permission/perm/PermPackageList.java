package kd.fi.bcm.business.permission.perm;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.PermEnum;

/**
 * A user's permissions on a dimension's members: the members of each permission other than the
 * dimension's default, and the default that every other member holds.
 */
public class PermPackageList {

	/**
	 * Final and handed out by getList, so callers fill this very list; it starts empty.
	 */
	private final List<PermPackage> list = new ArrayList<>();
	/**
	 * Null until setDefaultPerm is called.
	 */
	private PermEnum defaultPerm;

	public List<PermPackage> getList() {
		return list;
	}

	public PermEnum getDefaultPerm() {
		return defaultPerm;
	}

	public void setDefaultPerm(PermEnum defaultPerm) {
		this.defaultPerm = defaultPerm;
	}
}
