package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in of the host's field of a list: its key, the field it shows and the field's property.
 */
public class ListField {

	private final String key;
	private String listFieldKey;
	private String fieldName;
	private IDataEntityProperty fieldProp;

	public ListField(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getListFieldKey() {
		return listFieldKey;
	}

	public void setListFieldKey(String listFieldKey) {
		this.listFieldKey = listFieldKey;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setFieldProp(IDataEntityProperty fieldProp) {
		this.fieldProp = fieldProp;
	}
}
