package kd.bos.dataentity.entity;

/**
 * Stand-in of the host's multilingual text.
 */
public interface ILocaleString {

	/** The text in the current language ({@link LocaleString#CURRENT}), else in any language held. */
	String getLocaleValue();

	String getLocaleValue_zh_CN();

	void setLocaleValue(String value);
}
