package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in of the host's parameter of a bill form to show: the id of the object it opens and its
 * bill status.
 */
public class BillShowParameter extends FormShowParameter {

	private Object pkId;
	private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	public BillOperationStatus getBillStatus() {
		return billStatus;
	}

	public void setBillStatus(BillOperationStatus billStatus) {
		this.billStatus = billStatus;
		setStatus(billStatus.toOperationStatus());
	}

	@Override
	public String toString() {
		String s = super.toString();
		return pkId == null ? s : s.substring(0, s.length() - 1) + ", pkId=" + pkId + "}";
	}
}
