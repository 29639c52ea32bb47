package kd.fi.bcm.business.adjust.model;

/**
 * Work that carries the sign of where it was started (a page, a task), so that what it records can
 * be traced back to its origin.
 */
public interface IOriginalSign {

	/**
	 * Identifies the page or task the work was started from.
	 */
	String getOriginalSign();

	void setOriginalSign(String originalSign);
}
