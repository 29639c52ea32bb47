package kd.fi.bcm.business.page.model;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A field editor of a dynamic page: how it may be edited (edit style: 0 editable, 1 read only), in
 * which states it is locked ("new,edit,view"), its width and the width of its label.
 */
public abstract class BaseEditElement extends Element {

	private static final long serialVersionUID = 1L;

	private int editStyle;
	private String lock = "";
	private LocaleString width;
	private LocaleString labelWidth;

	protected BaseEditElement(String name, String sign) {
		super(name, sign);
	}

	public void setEditStyle(int editStyle) {
		this.editStyle = editStyle;
	}

	public void setLock(String lock) {
		this.lock = lock == null ? "" : lock;
	}

	public void setWidth(LocaleString width) {
		this.width = width;
	}

	public void setLabelWidth(LocaleString labelWidth) {
		this.labelWidth = labelWidth;
	}

	@Override
	public Map<String, Object> toMetadata() {
		Map<String, Object> meta = super.toMetadata();
		meta.put("editStyle", editStyle);
		if (!lock.isEmpty()) {
			meta.put("lock", lock);
		}
		if (width != null) {
			meta.put("width", width.getLocaleValue());
		}
		if (labelWidth != null) {
			meta.put("labelWidth", labelWidth.getLocaleValue());
		}
		return meta;
	}
}
