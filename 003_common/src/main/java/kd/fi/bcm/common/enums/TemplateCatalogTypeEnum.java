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

	/** The code a catalog keeps in "catalogtype". */
	public int getType() {
		return type;
	}
}
