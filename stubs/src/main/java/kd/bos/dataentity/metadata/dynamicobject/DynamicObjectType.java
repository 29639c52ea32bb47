package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Stand-in of the host's dynamic entity type: a name, the table that holds its rows and its
 * properties. The primary key property is "id".
 */
public class DynamicObjectType {

	private final String name;
	private String alias;
	private String pkColumn = "fid";
	private LocaleString displayName;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The entity that the type extends; the stand-in has no extensions, so its own name. */
	public String getExtendName() {
		return name;
	}

	/** The table of the type's rows; null for a type that only describes query rows. */
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getPkColumn() {
		return pkColumn;
	}

	public void setPkColumn(String pkColumn) {
		this.pkColumn = pkColumn;
	}

	public LocaleString getDisplayName() {
		return displayName == null ? new LocaleString(name) : displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public DynamicProperty getProperty(String name) {
		return (DynamicProperty) properties.get(name);
	}

	public void addProperty(DynamicProperty property) {
		property.setOrdinal(properties.size());
		properties.add(property);
		// the host lists the id of each reference after it, as "NAME_id"
		if (property instanceof DynamicComplexProperty && getProperty(property.getName() + "_id") == null) {
			addProperty(new DynamicRefIdProperty((DynamicComplexProperty) property));
		}
	}

	public DynamicProperty getPrimaryKey() {
		return getProperty("id");
	}


	@Override
	public String toString() {
		return name;
	}
}
