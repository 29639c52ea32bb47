package kd.fi.bcm.business.papertemplate;

import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A field of an inner-trade report template (entry papertemplatefield): its number and name, data
 * type, the field of the extension data it is bound to, whether it joins seller and buyer rows,
 * is unique or read-only, its show type, conversion type and formula.
 */
public class PaperTemplateFieldEntry extends PaperTemplateEntry<PaperTemplateFieldEntry> {

	private static final long serialVersionUID = 1L;

	public PaperTemplateFieldEntry(CommonPaperTemplateModel template) {
		super(template);
	}

	/** The entry's rows in order, each a field of the template supplied. */
	public List<PaperTemplateFieldEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<CommonPaperTemplateModel> template) {
		// Rows come back sorted by seq, with references held as ids. A null collection gives an
		// empty list.
		return load(rows, template, PaperTemplateFieldEntry::new);
	}
}
