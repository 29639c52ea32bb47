package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in of the host's column of a list: its key, caption, the field it shows and its visibility
 * (flags of the list's views).
 */
public class ListColumn implements IListColumn {

	private String key;
	private LocaleString caption;
	private String fieldName;
	private String listFieldKey;
	private int visible = 1;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	@Override
	public String getListFieldKey() {
		return listFieldKey;
	}

	public void setListFieldKey(String listFieldKey) {
		this.listFieldKey = listFieldKey;
	}

	public void setVisible(int visible) {
		this.visible = visible;
	}

	@Override
	public String toString() {
		return listFieldKey;
	}
}
