package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A row of an entry of a work-paper template: its values by field key (a reference by its id) and
 * the template it belongs to.
 */
abstract class PaperTemplateEntry<T extends PaperTemplateEntry<T>> extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private final transient CommonPaperTemplateModel template;

	PaperTemplateEntry(CommonPaperTemplateModel template) {
		this.template = template;
	}

	/** The rows of the entry in the order of their seq, each a new entry of the template supplied. */
	List<T> load(DynamicObjectCollection rows, Supplier<CommonPaperTemplateModel> template,
			Function<CommonPaperTemplateModel, T> newEntry) {
		List<T> list = new ArrayList<>();
		if (rows == null) {
			return list;
		}
		// Sorted on a copy, so the collection handed in keeps its order.
		List<DynamicObject> sorted = new ArrayList<>(rows);
		// Rows sort by seq ascending. Rows with equal seq keep their order, as List.sort is
		// stable.
		sorted.sort((a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq")));
		for (DynamicObject row : sorted) {
			// The supplier is called once per row.
			T entry = newEntry.apply(template.get());
			for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
				Object v = row.get(p.getName());
				// Unlike the header, values that are collections are kept as they are.
				entry.put(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
			}
			list.add(entry);
		}
		return list;
	}
}
