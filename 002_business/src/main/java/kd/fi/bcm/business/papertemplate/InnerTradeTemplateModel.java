/*
 * Holds an inner-trade report template for the bcm_papertemplate entity as keyed data, adding a
 * field entry list and a dimension scope list to the common template data. Both lists start empty
 * in the constructor. loadDynaObj2Model fills them from the same-named collections of a loaded
 * object after the base class loads its own part.
 */
package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 内部交易报告模板实体类
 */
public class InnerTradeTemplateModel extends CommonPaperTemplateModel{
    private static final long serialVersionUID = 1L;

    public InnerTradeTemplateModel() {
        // Starting with empty lists lets the getters and loading work before any list is set,
        // without a null check.
        this.put("papertemplatefield", new ArrayList());
        this.put("dimscope", new ArrayList());
        setDataEntityNumber("bcm_papertemplate");
    }

    public List<PaperTemplateFieldEntry> getPaperTemplateField() {
        return (List<PaperTemplateFieldEntry>) this.get("papertemplatefield");
    }

    public void setPaperTemplateField(List<PaperTemplateFieldEntry> fieldList) {
        this.put("papertemplatefield", fieldList);
    }

    public List<PaperTemplateDimFieldScopeEntry> getPaperTemplateDimFieldScopeEntry() {
        return (List<PaperTemplateDimFieldScopeEntry>) this.get("dimscope");
    }

    public void setPaperTemplateDimFieldScopeEntry(List<PaperTemplateDimFieldScopeEntry> dimscope) {
        this.put("dimscope", dimscope);
    }

    @Override
    public void loadDynaObj2Model(DynamicObject dyna) {
        super.loadDynaObj2Model(dyna);

        DynamicObjectCollection entries = dyna.getDynamicObjectCollection("papertemplatefield");
        DynamicObjectCollection dimscopeEntries = dyna.getDynamicObjectCollection("dimscope");
        // Entries are appended rather than replacing the list, so loading into an instance that
        // already has entries keeps the old ones. The supplier gives each entry its owning model.
        this.getPaperTemplateField().addAll(new PaperTemplateFieldEntry(this).loadDynaObject(entries, () -> this));
        this.getPaperTemplateDimFieldScopeEntry().addAll(new PaperTemplateDimFieldScopeEntry(this).loadDynaObject(dimscopeEntries, () -> this));
    }
}
