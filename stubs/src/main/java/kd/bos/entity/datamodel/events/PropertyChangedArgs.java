package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in of the host's property-changed event: the field and its changes.
 */
public class PropertyChangedArgs {

	private final IDataEntityProperty property;
	private final ChangeData[] changeSet;

	public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) {
		this.property = property;
		this.changeSet = changeSet;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public ChangeData[] getChangeSet() {
		return changeSet;
	}
}
