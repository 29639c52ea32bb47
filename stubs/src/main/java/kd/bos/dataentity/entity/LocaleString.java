package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the host's multilingual text: texts by language code. The stand-in's current
 * language is {@value #CURRENT}.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

	private static final long serialVersionUID = 1L;

	public static final String CURRENT = "zh_CN";

	public LocaleString() {
	}

	public LocaleString(String value) {
		setLocaleValue(value);
	}

	public static LocaleString fromMap(Map<String, String> map) {
		LocaleString s = new LocaleString();
		if (map != null) {
			s.putAll(map);
		}
		return s;
	}

	@Override
	public String getLocaleValue() {
		String v = get(CURRENT);
		if (v == null && !isEmpty()) {
			v = values().iterator().next();
		}
		return v;
	}

	@Override
	public String getLocaleValue_zh_CN() {
		return get("zh_CN");
	}

	@Override
	public void setLocaleValue(String value) {
		put(CURRENT, value);
	}

	@Override
	public String toString() {
		String v = getLocaleValue();
		return v == null ? "" : v;
	}
}
