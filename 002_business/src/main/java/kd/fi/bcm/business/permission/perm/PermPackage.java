package kd.fi.bcm.business.permission.perm;

import java.util.Set;

import kd.fi.bcm.common.enums.PermEnum;

/**
 * The members of a dimension that hold one permission.
 */
public class PermPackage {

	/**
	 * Package-private with no getter here, so only classes of this package read it.
	 */
	PermEnum perm;
	/**
	 * Kept as the set given, so changes the caller makes to that set show here.
	 */
	private Set<Long> permSet;

	public void setPerm(PermEnum perm) {
		this.perm = perm;
	}

	public Set<Long> getPermSet() {
		return permSet;
	}

	public void setPermSet(Set<Long> permSet) {
		this.permSet = permSet;
	}
}
