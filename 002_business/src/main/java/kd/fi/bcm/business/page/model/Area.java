package kd.fi.bcm.business.page.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A panel of a dynamic page (its key is the sign) and the controls put in it, in order.
 */
public class Area extends PageBasicInfo {

	private static final long serialVersionUID = 1L;

	private final List<Element> elements = new ArrayList<>();

	public Area(String sign) {
		// The sign is passed as both arguments to PageBasicInfo.
		super(sign, sign);
	}

	public void addElement(Element element) {
		elements.add(element);
	}

	/** Takes the control with the key out of the panel. */
	public void removeElememt(String sign) {
		elements.removeIf(e -> e.getSign().equals(sign));
	}

	/**
	 * Returns the live list, so changes by the caller change the panel.
	 */
	public List<Element> getElementListList() {
		return elements;
	}
}
