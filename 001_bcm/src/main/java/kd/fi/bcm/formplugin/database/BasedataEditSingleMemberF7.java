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

	/** The editor of a member field: it lists the entity the field refers to. */
	public BasedataEditSingleMemberF7() {
		this(null);
	}

	public BasedataEditSingleMemberF7(String entity) {
		this.entity = entity;
	}

	/** The member entity the F7 lists: the one given, else the one the field refers to. */
	public String getEntity() {
		IDataModel model = getModel() != null ? getModel() : getView() == null ? null : getView().getModel();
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
}
