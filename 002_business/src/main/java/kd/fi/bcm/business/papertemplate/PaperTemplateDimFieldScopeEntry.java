package kd.fi.bcm.business.papertemplate;

import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The member scope of a dimension field of a work-paper template (entry dimscope): the dimension,
 * the member and the range around it (RangeEnum) the field's values are taken from.
 */
public class PaperTemplateDimFieldScopeEntry extends PaperTemplateEntry<PaperTemplateDimFieldScopeEntry> {

	private static final long serialVersionUID = 1L;

	public PaperTemplateDimFieldScopeEntry(CommonPaperTemplateModel template) {
		super(template);
	}

	/** The entry's rows in order, each a scope of the template supplied. */
	public List<PaperTemplateDimFieldScopeEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<CommonPaperTemplateModel> template) {
		// A null collection gives an empty list. The receiver is not among the rows returned; it
		// only serves to call load.
		return load(rows, template, PaperTemplateDimFieldScopeEntry::new);
	}
}
