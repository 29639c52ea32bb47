package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.FieldEdit;

/**
 * Stand-in of the host's metadata of a field: its key, name, whether it must be filled and its
 * other settings.
 *
 * @param <T> the editor of the field
 */
public class Field<T extends FieldEdit> {

	private String key;
	private LocaleString name;
	private boolean mustInput;
	private final Map<String, Object> settings = new LinkedHashMap<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	protected void set(String setting, Object value) {
		settings.put(setting, value);
	}

	/** The field's metadata as the client reads it. */
	public Map<String, Object> toMap() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("key", key);
		if (name != null) {
			m.put("name", name.getLocaleValue());
		}
		m.put("mi", mustInput);
		m.putAll(settings);
		return m;
	}
}
