package kd.fi.bcm.common.enums;

/**
 * The kinds of paper templates (bcm_papertemplate.templatetype) by the root of the catalog tree
 * (bcm_papertemplatecatalog) they are filed under: general adjustment templates and investment
 * elimination papers.
 */
public enum TemplateCatalogEnum {

	/**
	 * Each kind pairs its root catalog number with a templatetype code. getByNumber is how a
	 * catalog number reaches its code, so the two must stay paired.
	 */
	PRTADJUST("RptAdjust", "1"),
	INVELIM("InvElim", "2");

	private final String number;
	private final String templatetype;

	TemplateCatalogEnum(String number, String templatetype) {
		this.number = number;
		this.templatetype = templatetype;
	}

	/** The number of the root catalog of the kind. */
	public String getNumber() {
		return number;
	}

	/** The code kept in templatetype. */
	public String getTemplatetype() {
		return templatetype;
	}

	/** The kind whose root catalog has the number; null for none. */
	public static TemplateCatalogEnum getByNumber(String number) {
		for (TemplateCatalogEnum e : values()) {
			// The match keeps case, so "rptadjust" gives null, and so does a null number.
			if (e.number.equals(number)) {
				return e;
			}
		}
		return null;
	}
}
