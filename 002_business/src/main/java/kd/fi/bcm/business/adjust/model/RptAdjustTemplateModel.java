package kd.fi.bcm.business.adjust.model;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateCatalog;

/**
 * A general adjustment template (bcm_papertemplate of the template kind of adjustments): the
 * header an adjustment made from it starts with (business type, balance rule, journal kind, the
 * common and sheet dimensions of its layout and the sheet's rows), filed under a catalog of
 * bcm_papertemplatecatalog, possibly in a permission class; status "0" while it may be edited
 * (disabled), "1" enabled.
 */
public class RptAdjustTemplateModel extends AdjustModel {

	private static final long serialVersionUID = 1L;

	private PaperTemplateCatalog templateCatalog;
	private String templateType;
	/** The permission class ({"id", "number", "name"}); null for none. */
	private JSONObject permClass;

	@Override
	public String getDataEntityNumber() {
		return "bcm_papertemplate";
	}

	/**
	 * Takes the values of a saved template: the header's (see AdjustModel), its catalog (kept by
	 * id), kind and permission class.
	 */
	@Override
	public RptAdjustTemplateModel loadDynaObj2Model(DynamicObject dy) {
		super.loadDynaObj2Model(dy);
		// a template keeps a common dimension without a member as an empty member (id 0), as it
		// saves it
		for (CommDimensionEntry com : getCommDimensionEntries()) {
			if (com.getMember() == null) {
				com.setMember(new kd.fi.bcm.business.template.model.Member());
			}
		}
		if (has(dy, "templatecatalog")) {
			Object catalogId = dy.get("templatecatalog_id");
			// A catalog id that is not a number counts as 0, meaning no catalog.
			long id = catalogId instanceof Number ? ((Number) catalogId).longValue() : 0L;
			// With the catalog field absent or its id 0, the catalog already held stays as it was.
			if (id != 0L) {
				PaperTemplateCatalog catalog = new PaperTemplateCatalog();
				catalog.setId(id);
				// Only the name is read; a catalog row that no longer exists leaves the name null.
				DynamicObject row = QueryServiceHelper.queryOne(catalog.getDataEntityNumber(), "name",
						new QFilter("id", "=", id).toArray());
				catalog.setName(row == null ? null : row.getString("name"));
				templateCatalog = catalog;
			}
		}
		templateType = has(dy, "templatetype") ? dy.getString("templatetype") : null;
		// The permission class is always reset: it is null when the field is absent or empty.
		DynamicObject cls = has(dy, "permclass") ? dy.getDynamicObject("permclass") : null;
		if (cls != null) {
			JSONObject json = new JSONObject();
			json.put("id", cls.getPkValue());
			json.put("number", cls.getString("number"));
			json.put("name", cls.getString("name"));
			permClass = json;
		} else {
			permClass = null;
		}
		return this;
	}

	/** The header of the template to save: AdjustModel's with the catalog's id and the kind. */
	@Override
	public DynamicObject genDynamicObject() {
		DynamicObject dy = super.genDynamicObject();
		if (has(dy, "templatecatalog")) {
			// A template without a catalog, or whose catalog has no id, is saved with catalog 0.
			dy.set("templatecatalog", templateCatalog == null || templateCatalog.getId() == null ? 0L : templateCatalog.getId());
		}
		if (has(dy, "templatetype")) {
			dy.set("templatetype", templateType);
		}
		return dy;
	}

	public PaperTemplateCatalog getTemplateCatalog() {
		return templateCatalog;
	}

	public void setTemplateCatalog(PaperTemplateCatalog templateCatalog) {
		this.templateCatalog = templateCatalog;
	}

	/** The kind of paper template (TemplateCatalogEnum's templatetype). */
	public String getTemplateType() {
		return templateType;
	}

	public void setTemplateType(String templateType) {
		this.templateType = templateType;
	}

	/** The permission class the template is in ({"id", "number", "name"}); null for none. */
	public Object getPermClass() {
		return permClass;
	}

	public void setPermClass(JSONObject permClass) {
		this.permClass = permClass;
	}
}
