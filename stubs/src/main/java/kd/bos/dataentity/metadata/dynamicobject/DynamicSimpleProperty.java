package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Stand-in of a plain value property (text, number, date, flag, multilingual text).
 */
public class DynamicSimpleProperty extends DynamicProperty {

	private boolean localized;

	public DynamicSimpleProperty() {
	}

	public DynamicSimpleProperty(String name, String alias, Class<?> type) {
		setName(name);
		setAlias(alias);
		setPropertyType(type);
	}

	/** A multilingual text: its value is an OrmLocaleValue. */
	public boolean isLocalized() {
		return localized;
	}

	public void setLocalized(boolean localized) {
		this.localized = localized;
	}
}
