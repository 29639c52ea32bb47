package kd.bos.dataentity.resource;

/**
 * Stand-in of the host's resource manager. The stand-in has no translations: a text is the
 * source-language text given, formatted with the arguments when there are any.
 */
public class ResManager {

	private ResManager() {
	}

	public static String loadKDString(String text, String key, String module, Object... args) {
		return args == null || args.length == 0 ? text : String.format(text, args);
	}

	public static String loadResFormat(String text, String key, String module, Object... args) {
		return args == null || args.length == 0 ? text : String.format(text, args);
	}
}
