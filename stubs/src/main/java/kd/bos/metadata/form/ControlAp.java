package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/**
 * Stand-in of the host's metadata of a control (its "appearance"): a key, a name and display
 * settings. createControl gives the settings as the client reads them; the form view keeps what
 * the code sends with updateControlMetadata.
 *
 * @param <T> the control that the metadata describes
 */
public class ControlAp<T extends Control> {

	private String key;
	private LocaleString name;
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

	/** Keeps a display setting. */
	protected void set(String setting, Object value) {
		settings.put(setting, value instanceof Style ? ((Style) value).toMap() : value);
	}

	public void setStyle(Style style) {
		set("style", style);
	}

	public void setVisible(String visible) {
		set("vi", visible);
	}

	public void setLock(String lock) {
		set("lock", lock);
	}

	public void setGrow(int grow) {
		set("grow", grow);
	}

	public void setHeight(LocaleString height) {
		set("h", height == null ? null : height.getLocaleValue());
	}

	public void setWidth(LocaleString width) {
		set("w", width == null ? null : width.getLocaleValue());
	}

	public void setFontSize(int fontSize) {
		set("fs", fontSize);
	}

	public void setTextAlign(String align) {
		set("ta", align);
	}

	public void setAlignSelf(String align) {
		set("as", align);
	}

	/** The control's metadata as the client reads it: key, name and settings. */
	public Map<String, Object> createControl() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", key);
		if (name != null) {
			m.put("name", name.getLocaleValue());
		}
		m.putAll(settings);
		return m;
	}
}
