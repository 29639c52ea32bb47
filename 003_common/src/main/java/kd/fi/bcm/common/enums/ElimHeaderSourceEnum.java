package kd.fi.bcm.common.enums;

/**
 * The source of an adjustment's header (bcm_rptadjust.entrysource): made by hand, a share of
 * another adjustment, the source of linked adjustments, or a share made by linkage. Manual and
 * linkage-source adjustments are the ones that can be shared.
 */
public enum ElimHeaderSourceEnum {

	/**
	 * The codes are what headers keep in entrysource; changing one breaks headers already saved.
	 */
	MANUAL("0"),
	SHARE("1"),
	SOURCE_LINKAGE("2"),
	SHARE_LINKAGE("3");

	private final String value;

	ElimHeaderSourceEnum(String value) {
		this.value = value;
	}

	/** The code kept in the header's entrysource. */
	public String getValue() {
		return value;
	}
}
