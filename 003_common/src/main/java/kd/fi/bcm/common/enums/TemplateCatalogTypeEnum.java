package kd.fi.bcm.common.enums;

/**
 * The kinds of catalogs (bcm_templatecatalog "catalogtype"): the catalogs that hold report
 * templates, and the others.
 */
public enum TemplateCatalogTypeEnum {

	TEMPLATECATALOG(1);

	private final int type;

	TemplateCatalogTypeEnum(int type) {
		this.type = type;
	}

	/** The filter of bcm_templatecatalog rows that are catalogs of report templates. */
	public static kd.bos.orm.query.QFilter getTemplateCalcogFilter() {
		// The int code is passed as text, so the filter compares catalogtype with "1", not 1.
		return new kd.bos.orm.query.QFilter("catalogtype", "=", String.valueOf(TEMPLATECATALOG.getType()));
	}

	/** The code a catalog keeps in "catalogtype". */
	public int getType() {
		return type;
	}
}
