package kd.fi.bcm.common.enums.chkcheck;

/**
 * How a template check status (bcm_status.isnewgenerate) was made: by the current check status
 * collection (NEW).
 */
public enum ChkStatusGenEnum {

	/**
	 * The value "1" is stored in isnewgenerate; compare against getGenerateType(), not the name.
	 */
	NEW("1");

	private final String generateType;

	ChkStatusGenEnum(String generateType) {
		this.generateType = generateType;
	}

	public String getGenerateType() {
		return generateType;
	}
}
