package kd.fi.bcm.business.formula.param;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The arguments of a formula's function call in order. get(i) of an argument the call does not
 * have gives null, so optional trailing arguments read as absent.
 */
public class ParamList extends ArrayList<ParamItem> {

	private static final long serialVersionUID = 1L;

	public ParamList() {
		super();
	}

	public ParamList(Collection<ParamItem> items) {
		super(items);
	}

	@Override
	public ParamItem get(int index) {
		// Any index out of range, negative ones included, gives null. Only get is lenient; set and
		// remove still throw.
		return index >= 0 && index < size() ? super.get(index) : null;
	}
}
