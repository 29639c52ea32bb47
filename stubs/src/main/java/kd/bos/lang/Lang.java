package kd.bos.lang;

/**
 * Stand-in of the host's languages: the language a request runs in. The stand-in's requests all
 * run in simplified Chinese, the language of the application's texts.
 */
public enum Lang {
	zh_CN, en_US;

	/** The language of the current request. */
	public static Lang get() {
		return zh_CN;
	}
}
