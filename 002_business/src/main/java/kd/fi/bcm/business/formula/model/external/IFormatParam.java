package kd.fi.bcm.business.formula.model.external;

import java.util.List;

/**
 * A formula call whose arguments can be written as plain values (texts, numbers) for a service of
 * another application that computes it.
 */
public interface IFormatParam {

	/** The call's arguments as plain values, in order. */
	List<Object> formatParam();
}
