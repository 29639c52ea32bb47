package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Stand-in of a collection property: the entry rows, or the values of a multi-value reference,
 * held in a child table.
 */
public class DynamicCollectionProperty extends DynamicProperty {

	private final DynamicObjectType itemType;
	private final boolean multiValue;

	public DynamicCollectionProperty(String name, DynamicObjectType itemType, boolean multiValue) {
		setName(name);
		this.itemType = itemType;
		this.multiValue = multiValue;
	}

	public DynamicObjectType getItemType() {
		return itemType;
	}

	/** A multi-value reference rather than an entry. */
	public boolean isMultiValue() {
		return multiValue;
	}
}
