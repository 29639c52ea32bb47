package kd.fi.bcm.business.permission.strategy;

import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;

/**
 * The strategy of one permission range: which members a permission set on an item covers.
 */
public interface IControl {

	/** Gives each member the range of the item covers to the consumer. */
	void matchItems(MembBaseItem pitem, Consumer<SimpleItem> consumer);

	/** A filter on a member tree that passes the members the range of the item covers. */
	QFilter buildFilterByScope(MembBaseItem pitem);
}
