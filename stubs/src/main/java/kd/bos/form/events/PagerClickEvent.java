package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in of the host's click on a pager: the page asked for and the rows per page.
 */
public class PagerClickEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int pageIndex;
	private final int pageRows;

	public PagerClickEvent(Object source, int pageIndex, int pageRows) {
		super(source);
		this.pageIndex = pageIndex;
		this.pageRows = pageRows;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getPageRows() {
		return pageRows;
	}
}
