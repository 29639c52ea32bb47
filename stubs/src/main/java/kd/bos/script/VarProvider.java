package kd.bos.script;

/**
 * Stand-in of the host's provider of script variables: a global name that a script uses without
 * defining it is asked for here ({@code name}, and the running
 * {@link kd.bos.script.jsengine.KContext} as {@code context}). A null answer leaves the name
 * undefined; the provider may throw to report an unknown name.
 */
public interface VarProvider {

	Object get(String name, Object context);
}
