package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the host's event before a reference field's F7 list opens: the field, the entry row,
 * the list's show parameter and the filters the plug-ins add; a plug-in may cancel the F7.
 */
public class BeforeF7SelectEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient IDataEntityProperty property;
	private final int row;
	private final transient FormShowParameter formShowParameter;
	private transient List<QFilter> customQFilters = new ArrayList<>();
	private boolean cancel;
	private final String sourceMethod;

	public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, FormShowParameter formShowParameter,
			String sourceMethod) {
		super(source);
		this.sourceMethod = sourceMethod;
		this.property = property;
		this.row = row;
		this.formShowParameter = formShowParameter;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public int getRow() {
		return row;
	}

	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	public List<QFilter> getCustomQFilters() {
		return customQFilters;
	}

	public void setCustomQFilters(List<QFilter> customQFilters) {
		this.customQFilters = customQFilters == null ? new ArrayList<>() : customQFilters;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	/** How the F7 was asked for: "click" (the F7 button), "getLookUpList" (text typed) and the like. */
	public String getSourceMethod() {
		return sourceMethod;
	}
}
