package kd.fi.bcm.formplugin.database;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;

/**
 * The reference field editor of a single dimension member: its F7 lists the members of one member
 * entity (the dimension's member model, e.g. "bcm_entitymembertree"). It carries the data the
 * opener gives the member picker (custom data) and, while the user types in the field, the search
 * filter of the text typed, which the plug-ins listening before the F7 may rewrite.
 */
public class BasedataEditSingleMemberF7 extends BasedataEdit {

	private final String entity;
	private Map<String, Object> customData;
	private QFilter searchFilter;
	private QFilter customFilter;
	private String f7title;
	private String callBackClassName;

	/** The editor of a member field: it lists the entity the field refers to. */
	public BasedataEditSingleMemberF7() {
		// With no entity given, getEntity falls back to the entity the field refers to.
		this(null);
	}

	public BasedataEditSingleMemberF7(String entity) {
		this.entity = entity;
	}

	/** The member entity the F7 lists: the one given, else the one the field refers to. */
	public String getEntity() {
		// The editor's model, else the view's; with neither, only the entity given can be
		// returned.
		IDataModel model = getModel() != null ? getModel() : getView() == null ? null : getView().getModel();
		// An entity given to the constructor wins; a field that is not a reference falls through
		// to that entity, which may be null.
		if (entity == null && model != null && getKey() != null) {
			IDataEntityProperty p = model.getProperty(getKey());
			if (p instanceof DynamicComplexProperty) {
				return ((DynamicComplexProperty) p).getRefEntity();
			}
		}
		return entity;
	}

	/** The data given to the member picker; null when none was set. */
	public Map<String, Object> getCustomData() {
		return customData;
	}

	public void setCustomData(Map<String, Object> customData) {
		this.customData = customData;
	}

	/**
	 * The filter of the text typed in the field: a full-text filter ("ftlike") whose value is
	 * "FIELD,FIELD...#TEXT"; null when nothing is typed.
	 */
	public QFilter getSearchFilter() {
		return searchFilter;
	}

	public void setSearchFilter(QFilter searchFilter) {
		this.searchFilter = searchFilter;
	}

	/** The filter the form narrows the F7 list with (e.g. the members an account allows); null for none. */
	public QFilter getCustomFilter() {
		return customFilter;
	}

	public void setCustomFilter(QFilter customFilter) {
		this.customFilter = customFilter;
	}

	/** The title of the member picker. */
	public void setF7title(String f7title) {
		this.f7title = f7title;
	}

	/** Whether the picker of a year or period dimension lists all its members (not only the model's range). */
	private boolean displayAllFyOrPeriodMemb;
	/** Whether the picker also lists the dimension variables (SystemVarsEnum: the related org...). */
	private boolean includeVar;

	public void setDisplayAllFyOrPeriodMemb(boolean displayAllFyOrPeriodMemb) {
		this.displayAllFyOrPeriodMemb = displayAllFyOrPeriodMemb;
	}

	public void setIncludeVar(boolean includeVar) {
		this.includeVar = includeVar;
	}

	/** The plug-in class whose closedCallBack gets the member picked (under the editor's key). */
	public void setCallBackClassName(String callBackClassName) {
		this.callBackClassName = callBackClassName;
	}

	/**
	 * Opens the member picker as the editor's F7 button does: a list of the member entity with the
	 * filters of the listeners before the F7 (the picker's), its title; the member picked goes to
	 * the call-back class under the editor's key.
	 */
	public void click() {
		kd.bos.list.ListShowParameter p = new kd.bos.list.ListShowParameter();
		p.setFormId("bos_listf7");
		p.setBillFormId(getEntity());
		p.setCaption(f7title);
		// The same before-F7 event the button raises, so the listeners can add filters, change the
		// picker or cancel.
		kd.bos.form.field.events.BeforeF7SelectEvent evt = new kd.bos.form.field.events.BeforeF7SelectEvent(this, null, -1, p, "click");
		beforeF7Select(evt);
		if (evt.isCancel()) {
			return;
		}
		// Copies the listeners' filters; the custom filter is added once, not again when a
		// listener already put it in.
		java.util.List<QFilter> filters = new java.util.ArrayList<>(evt.getCustomQFilters());
		if (customFilter != null && !filters.contains(customFilter)) {
			filters.add(customFilter);
		}
		// Unless includeVar is set, members numbered like a system variable are kept out of the
		// list.
		if (!includeVar) {
			java.util.List<String> vars = new java.util.ArrayList<>();
			for (kd.fi.bcm.common.enums.dimension.SystemVarsEnum var : kd.fi.bcm.common.enums.dimension.SystemVarsEnum.values()) {
				vars.add(var.getNumber());
			}
			filters.add(new QFilter("number", "not in", vars));
		}
		p.getListFilterParameter().setQFilters(filters);
		// A copy, so the flags put below never land in the caller's map; they replace keys of the
		// same name.
		java.util.Map<String, Object> params = customData == null ? new java.util.HashMap<>() : new java.util.HashMap<>(customData);
		params.put("displayAllFyOrPeriodMemb", displayAllFyOrPeriodMemb);
		params.put("includeVar", includeVar);
		p.setCustomParams(params);
		// The action id is the editor's key, so the call-back class can tell this editor's pick
		// from others.
		p.setCloseCallBack(new kd.bos.form.CloseCallBack(callBackClassName, getKey()));
		getView().showForm(p);
	}
}
