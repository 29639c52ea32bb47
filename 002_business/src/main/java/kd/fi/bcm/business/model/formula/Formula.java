package kd.fi.bcm.business.model.formula;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * A registered data-fetching formula (see FormulaConfig): its number as formulas write it, its
 * name as users see it, and its link method, the service a drill-through on a cell of the formula
 * calls (keys method and optionally cloudId, appId, service, clazzPath).
 */
public class Formula implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String number;
	private final String name;
	private final Map<String, String> linkMethod;

	public Formula(String number, String name, Map<String, String> linkMethod) {
		this.number = number;
		this.name = name;
		// unmodifiableMap wraps the caller's map without copying it. Callers cannot change it
		// through getLinkMethod, but changes to the original still show.
		this.linkMethod = linkMethod == null ? Collections.emptyMap() : Collections.unmodifiableMap(linkMethod);
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	/** The link method's settings; empty when the formula has no drill-through. */
	public Map<String, String> getLinkMethod() {
		return linkMethod;
	}

	@Override
	public String toString() {
		return number;
	}
}
