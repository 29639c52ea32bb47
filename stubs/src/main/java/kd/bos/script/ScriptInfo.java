package kd.bos.script;

/**
 * Stand-in of the host's script source: a name (used in error locations and script stacks) and the
 * script text.
 */
public interface ScriptInfo {

	String getName();

	String getContent();
}
