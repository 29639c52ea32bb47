package kd.fi.bcm.business.page.model.entry;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.PageBasicInfo;

/**
 * An entry grid of a dynamic page (its key is the sign) and its columns, in order.
 */
public class DynamicEntry extends PageBasicInfo {

	private static final long serialVersionUID = 1L;

	private final List<Element> columns = new ArrayList<>();

	public DynamicEntry(String sign) {
		// An entry grid has no caption of its own, so its key serves as its name too.
		super(sign, sign);
	}

	public void addElement(Element column) {
		columns.add(column);
	}

	/**
	 * This is the live list; columns added through it reach the grid.
	 */
	public List<Element> getElements() {
		return columns;
	}
}
