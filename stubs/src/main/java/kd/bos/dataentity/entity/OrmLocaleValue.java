package kd.bos.dataentity.entity;

/**
 * Stand-in of the value the host's ORM holds for a multilingual field.
 */
public class OrmLocaleValue extends LocaleString {

	private static final long serialVersionUID = 1L;

	public OrmLocaleValue() {
	}

	public OrmLocaleValue(String value) {
		super(value);
	}

	public void setItem(String locale, String value) {
		put(locale, value);
	}
}
