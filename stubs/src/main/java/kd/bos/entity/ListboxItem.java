package kd.bos.entity;

/**
 * Stand-in of the host's item of a list box: an id and the content shown.
 */
public class ListboxItem {

	private String id;
	private String content;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return id + ":" + content;
	}
}
