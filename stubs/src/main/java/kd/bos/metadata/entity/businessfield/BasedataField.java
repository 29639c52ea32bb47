package kd.bos.metadata.entity.businessfield;

import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * Stand-in of the host's metadata of a reference field: the entity it refers to and what it shows.
 */
public class BasedataField extends Field<BasedataEdit> {

	private String baseEntityId;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
		set("baseEntityId", baseEntityId);
	}

	public void setDisplayProp(String displayProp) {
		set("displayProp", displayProp);
	}

	public void setViewDetail(boolean viewDetail) {
		set("viewDetail", viewDetail);
	}
}
