package kd.bos.script.util;

import kd.bos.script.ScriptInfo;

/**
 * Stand-in of the host's plain script source: a name and a text.
 */
public class SimpleScriptInfo implements ScriptInfo {

	private final String name;
	private final String content;

	public SimpleScriptInfo(String name, String content) {
		this.name = name;
		this.content = content;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public String toString() {
		return name;
	}
}
