package kd.fi.bcm.business.invest.model;

/**
 * One investment elimination template of an import: its number, name and version, and why it was
 * not imported (empty when it was).
 */
public class InvTmplImportInfo {

	private final String number;
	private final String name;
	private final int version;
	/**
	 * Starts empty, never null, so an empty message is what marks a template as imported.
	 */
	private String failMsg = "";

	public InvTmplImportInfo(String number, String name, int version) {
		this.number = number;
		this.name = name;
		this.version = version;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public int getVersion() {
		return version;
	}

	public String getFailMsg() {
		return failMsg;
	}

	public void setFailMsg(String failMsg) {
		this.failMsg = failMsg;
	}
}
