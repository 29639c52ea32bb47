package kd.bos.form.operate;

/**
 * Stand-in of the host's form operation "new": a new object, opened with the parameters the
 * plug-ins put.
 */
public class New extends FormOperate {

	public New(String operateKey) {
		super(operateKey);
	}
}
