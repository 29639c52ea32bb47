package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;

/**
 * The model of a spreadsheet on a form: its workbook (made with one sheet of the spread's name),
 * the view (page members) it is filtered by and the areas a template defines on it. Kept in the
 * page cache between requests (serialized).
 */
public class SpreadManager implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both are final and made with the manager, so a manager always has a book and an area
	 * manager; the constructor adds exactly one sheet to the book.
	 */
	private final Book book = new Book();
	private final AreaManager areaManager = new AreaManager();
	private FilterView filter;

	public SpreadManager(String name, FilterView filter) {
		book.addSheet(new Sheet(name));
		this.filter = filter;
	}

	public Book getBook() {
		return book;
	}

	public FilterView getFilter() {
		return filter;
	}

	/**
	 * Only the filter can be replaced; the book and the areas stay the same objects for the
	 * manager's life.
	 */
	public void setFilter(FilterView filter) {
		this.filter = filter;
	}

	public AreaManager getAreaManager() {
		return areaManager;
	}
}
