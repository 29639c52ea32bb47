package kd.fi.bcm.business.scheme;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A group loss carry scheme of a model (bcm_losscarryscheme): how the losses of orgs are carried in
 * the group's adjustments; only an enabled scheme takes part.
 */
public class LossCarryScheme {

	private final boolean open;

	public LossCarryScheme(DynamicObject row) {
		// Read once here; a later change to the row does not show in this scheme.
		this.open = row.getBoolean("isopen");
	}

	/** Whether the scheme is enabled. */
	public boolean isOpen() {
		return open;
	}
}
