package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

/**
 * Stand-in of the host's event asking the plug-ins for the form's entity type: a plug-in may put
 * another type (a copy with fields added at run time) in place of the original.
 */
public class GetEntityTypeEventArgs {

	private final MainEntityType originalEntityType;
	private MainEntityType newEntityType;

	public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
		this.originalEntityType = originalEntityType;
	}

	public MainEntityType getOriginalEntityType() {
		return originalEntityType;
	}

	public MainEntityType getNewEntityType() {
		return newEntityType;
	}

	public void setNewEntityType(MainEntityType newEntityType) {
		this.newEntityType = newEntityType;
	}
}
