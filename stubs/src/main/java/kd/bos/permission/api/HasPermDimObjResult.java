package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in of the host's answer to "on which dimension objects (models, orgs) has the user the
 * permission": either all of them (a super user), or the listed ids.
 */
public class HasPermDimObjResult {

	private final boolean allDimObjPerm;
	private final List<Long> hasPermDimObjs;

	public HasPermDimObjResult(boolean allDimObjPerm, Collection<Long> hasPermDimObjs) {
		this.allDimObjPerm = allDimObjPerm;
		this.hasPermDimObjs = new ArrayList<>(hasPermDimObjs);
	}

	public boolean hasAllDimObjPerm() {
		return allDimObjPerm;
	}

	/** The ids of the objects with the permission (empty when the user has it on all of them). */
	public List<Long> getHasPermDimObjs() {
		return hasPermDimObjs;
	}
}
