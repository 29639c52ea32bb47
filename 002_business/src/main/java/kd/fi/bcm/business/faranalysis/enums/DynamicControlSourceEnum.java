package kd.fi.bcm.business.faranalysis.enums;

/**
 * The pages whose parameter panels build their controls at run time: the analysis designer, my
 * analysis, the theme analysis, the report module designer and the icon parameters. The layout of
 * the controls (their margins) depends on it.
 */
public enum DynamicControlSourceEnum {

	/**
	 * Each constant's source name is its own name in lower case, e.g. DESIGNANALYSIS gives
	 * "designanalysis".
	 */
	DESIGNANALYSIS("designanalysis"),
	MYANALYSIS("myanalysis"),
	THEMEANALYSIS("themeanalysis"),
	MODULEANALYSIS("moduleanalysis"),
	ICONPARAMETERS("iconparameters");

	private final String sourceName;

	DynamicControlSourceEnum(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getSourceName() {
		return sourceName;
	}
}
