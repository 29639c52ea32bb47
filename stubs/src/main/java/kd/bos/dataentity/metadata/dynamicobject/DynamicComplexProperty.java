package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Stand-in of a reference property: its column holds the id of an object of another entity.
 */
public class DynamicComplexProperty extends DynamicProperty {

	private final String refEntity;

	public DynamicComplexProperty(String name, String alias, String refEntity) {
		setName(name);
		setAlias(alias);
		setPropertyType(Long.class);
		this.refEntity = refEntity;
	}

	/** Name of the referenced entity. */
	public String getRefEntity() {
		return refEntity;
	}
}
