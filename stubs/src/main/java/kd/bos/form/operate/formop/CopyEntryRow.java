package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

/**
 * Stand-in of the host's form operation that copies entry rows.
 */
public class CopyEntryRow extends FormOperate {

	public CopyEntryRow(String operateKey) {
		super(operateKey);
	}
}
