package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in of the host's parameter of a list form to show: the entity listed (billFormId), its
 * filter, and whether it picks one or many rows (as an F7 does).
 */
public class ListShowParameter extends FormShowParameter {

	private String billFormId;
	private boolean showApproved;
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();
	private final ListFilterParameter treeFilterParameter = new ListFilterParameter();

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	/** The filter of the tree beside the list (a tree-list F7). */
	public ListFilterParameter getTreeFilterParameter() {
		return treeFilterParameter;
	}

	/** Whether the list shows only approved rows. */
	public void setShowApproved(boolean showApproved) {
		this.showApproved = showApproved;
	}
}
