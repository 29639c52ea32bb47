package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The cycle tables of a model (bcm_cycletable): report sets filled per cycle, in a tree under a
 * root (parent 0) that only holds them.
 */
public final class CycleTablesServiceHelper {

	private CycleTablesServiceHelper() {
	}

	/** The ids of the model's cycle tables, its root left out, in their sequence. */
	public static Collection<Long> getAllCycleTables(Long modelId) {
		// Parent 0 marks the root, which only holds the tables, so it is left out.
		QFilter filter = new QFilter("model", "=", modelId).and("parent.id", "!=", 0L);
		// Ordered by sequence; the ids come back as a list in that order.
		List<Long> ids = QueryServiceHelper.query("bcm_cycletable", "id", filter.toArray(), "sequence").stream()
				.map(row -> row.getLong("id")).collect(Collectors.toList());
		return ids;
	}
}
