package kd.bos.form;

/**
 * Stand-in of the host's open style of a form: how it is shown and, when shown in a container,
 * the container's key.
 */
public class OpenStyle {

	private ShowType showType = ShowType.MainNewTabPage;
	private String targetKey;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	public void setTargetKey(String targetKey) {
		this.targetKey = targetKey;
	}

	@Override
	public String toString() {
		return targetKey == null ? String.valueOf(showType) : showType + "@" + targetKey;
	}
}
