package kd.fi.bcm.business.page.model;

import java.util.Map;

/**
 * A reference (base data) field of a dynamic page: it holds an object of its entity (a dimension
 * member of a member-tree entity, for example), picked in its F7 list.
 */
public class BaseEditElement extends FieldEditElement {

	private static final long serialVersionUID = 1L;

	private final String entity;

	public BaseEditElement(String name, String sign, String entity) {
		super(name, sign);
		this.entity = entity;
	}

	/** The entity whose objects the field holds. */
	public String getEntity() {
		return entity;
	}

	@Override
	protected String getType() {
		return "basedataedit";
	}

	@Override
	public Map<String, Object> toMetadata() {
		Map<String, Object> meta = super.toMetadata();
		// The client's F7 list offers objects of this entity, and Page.updatePage types the
		// field's data property by it.
		meta.put("baseEntityId", entity);
		return meta;
	}
}
