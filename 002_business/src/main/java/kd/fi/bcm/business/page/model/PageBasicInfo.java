package kd.fi.bcm.business.page.model;

import java.io.Serializable;

/**
 * What every part of a dynamic page has: its caption (name) and its key on the form (sign).
 */
public class PageBasicInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String sign;

	/**
	 * The caption comes first, then the key. The key is what Page matches on and sends as the
	 * control's id.
	 */
	public PageBasicInfo(String name, String sign) {
		this.name = name;
		this.sign = sign;
	}

	public String getName() {
		return name;
	}

	public String getSign() {
		return sign;
	}
}
