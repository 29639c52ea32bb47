package kd.bos.script;

/**
 * Stand-in of the host's comparison of script objects: how a script value orders against another
 * value (negative, zero or positive, like {@link Comparable}).
 */
public interface ScriptComparable {

	int scriptCompareTo(Object other);
}
