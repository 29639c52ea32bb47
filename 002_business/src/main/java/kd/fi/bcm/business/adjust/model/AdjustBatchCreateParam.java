package kd.fi.bcm.business.adjust.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of a batch creation of adjustments that its per-org tasks share (the template,
 * the kind of entries to make, ...), by name.
 */
public class AdjustBatchCreateParam {

	private final Map<String, Object> params = new HashMap<>();

	/** The value of the parameter; null when not given. */
	@SuppressWarnings("unchecked")
	public <T> T get(String name) {
		// The cast is unchecked: a wrong target type fails with ClassCastException at the caller's
		// assignment, not here.
		return (T) params.get(name);
	}

	public AdjustBatchCreateParam put(String name, Object value) {
		// Returns this so that puts can be chained.
		params.put(name, value);
		return this;
	}
}
