package kd.bos.script;

/**
 * Stand-in of the host's script function as Java sees it: a script function passed to a Java
 * method whose parameter has this type. {@link #call} runs it with the arguments (as script
 * values) and returns its result as a Java value (null for undefined, text as String).
 */
public interface ScriptFunction {

	Object call(Object[] args);
}
