package kd.fi.bcm.formplugin.pageinteraction;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * A form whose controls are partly built while it is open: the dynamic page (panels with controls,
 * entry grids with columns) is kept in the form's page cache between requests.
 */
public interface DynamicPage {

	/** The page-cache key of the dynamic page. */
	String DYNAMIC_PAGE = "pageinteraction_dynamicpage";

	/** The form's dynamic page, or null when none was kept yet. */
	default Page getPage(IFormView view) {
		return (Page) ObjectSerialUtil.deSerializedBytes(view.getPageCache().get(DYNAMIC_PAGE));
	}

	/** Keeps the form's dynamic page. */
	default void setPage(IFormView view, Page page) {
		view.getPageCache().put(DYNAMIC_PAGE, ObjectSerialUtil.toByteSerialized(page));
	}
}
