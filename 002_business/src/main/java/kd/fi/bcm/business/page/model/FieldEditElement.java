package kd.fi.bcm.business.page.model;

import java.util.Map;

/**
 * A field editor of a dynamic page: how it may be edited (edit style: 0 editable, 1 read only) and
 * in which states it is locked ("new,edit,view").
 */
public abstract class FieldEditElement extends Element {

	private static final long serialVersionUID = 1L;

	private int editStyle;
	/**
	 * This is never null, because setLock turns null into empty. An empty lock is not sent.
	 */
	private String lock = "";

	protected FieldEditElement(String name, String sign) {
		super(name, sign);
	}

	public void setEditStyle(int editStyle) {
		this.editStyle = editStyle;
	}

	public void setLock(String lock) {
		this.lock = lock == null ? "" : lock;
	}

	@Override
	public Map<String, Object> toMetadata() {
		Map<String, Object> meta = super.toMetadata();
		// Always sent; it is 0 (editable) when never set.
		meta.put("editStyle", editStyle);
		if (!lock.isEmpty()) {
			meta.put("lock", lock);
		}
		return meta;
	}
}
