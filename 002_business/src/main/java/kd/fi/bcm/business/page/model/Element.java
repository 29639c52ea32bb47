package kd.fi.bcm.business.page.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;

/**
 * A control of a dynamic page (a field of the form), with how it is laid out: its style (margins),
 * width, height, the width and direction of its caption, font size, text alignment and whether it
 * must be filled in.
 */
public abstract class Element extends PageBasicInfo {

	private static final long serialVersionUID = 1L;

	protected Element(String name, String sign) {
		super(name, sign);
	}

	/** The control's kind, as the form's metadata names it. */
	protected abstract String getType();

	/** The style as the client reads it (kept as its map, so that the page can be kept). */
	private Map<String, Object> style;
	private LocaleString width;
	private LocaleString height;
	private LocaleString labelWidth;
	private int fontSize;
	private String fieldTextAlign;
	private String labelDirection;
	private boolean mustInput;

	public void setStyle(Style style) {
		// This is a shallow copy: later changes to the Style object do not reach the metadata. A
		// null style clears it.
		this.style = style == null ? null : new LinkedHashMap<>(style.toMap());
	}

	public void setWidth(LocaleString width) {
		this.width = width;
	}

	public void setHeight(LocaleString height) {
		this.height = height;
	}

	public void setLabelWidth(LocaleString labelWidth) {
		this.labelWidth = labelWidth;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public void setFieldTextAlign(String fieldTextAlign) {
		this.fieldTextAlign = fieldTextAlign;
	}

	/** "v": the caption above the field; "h": beside it. */
	public void setLabelDirection(String labelDirection) {
		this.labelDirection = labelDirection;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	/** The control's metadata, as the form gets it when the page is updated. */
	public Map<String, Object> toMetadata() {
		// Keys keep a fixed order. Type, id and caption are always sent; every other key only when
		// it was set.
		Map<String, Object> meta = new LinkedHashMap<>();
		meta.put("type", getType());
		meta.put("id", getSign());
		meta.put("caption", getName());
		if (style != null) {
			meta.put("style", style);
		}
		// Sizes go out as the text of the current locale.
		if (width != null) {
			meta.put("width", width.getLocaleValue());
		}
		if (height != null) {
			meta.put("height", height.getLocaleValue());
		}
		if (labelWidth != null) {
			meta.put("labelWidth", labelWidth.getLocaleValue());
		}
		// Zero or less leaves the key out, so a font size of 0 cannot be sent.
		if (fontSize > 0) {
			meta.put("fontSize", fontSize);
		}
		if (fieldTextAlign != null) {
			meta.put("textAlign", fieldTextAlign);
		}
		if (labelDirection != null) {
			meta.put("labelDirection", labelDirection);
		}
		// Only true is sent. False leaves the key out, the same as never set.
		if (mustInput) {
			meta.put("mustInput", true);
		}
		return meta;
	}
}
