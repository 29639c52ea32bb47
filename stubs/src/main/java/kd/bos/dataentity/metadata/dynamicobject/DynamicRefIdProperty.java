package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Stand-in of the property that the host lists after each reference property NAME: "NAME_id",
 * the id of the referenced object. It has no column of its own; it reads and writes the
 * reference's id.
 */
public class DynamicRefIdProperty extends DynamicProperty {

	private final DynamicComplexProperty refProperty;

	public DynamicRefIdProperty(DynamicComplexProperty refProperty) {
		setName(refProperty.getName() + "_id");
		setPropertyType(refProperty.getPropertyType());
		this.refProperty = refProperty;
	}

	/** The reference whose id this is. */
	public DynamicComplexProperty getRefProperty() {
		return refProperty;
	}
}
