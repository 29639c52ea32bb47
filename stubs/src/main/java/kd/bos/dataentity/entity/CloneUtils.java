package kd.bos.dataentity.entity;

/**
 * Stand-in of the host's object copier: a deep copy of a dynamic object with its entries, the
 * references shared, the primary keys cleared when asked.
 */
public class CloneUtils {

	private final boolean clearPrimaryKeyValue;

	/** Every property of the stand-in's objects is a database property, so onlyDbProperty changes nothing. */
	public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		this.clearPrimaryKeyValue = clearPrimaryKeyValue;
	}

	public Object clone(Object source) {
		DynamicObject o = (DynamicObject) source;
		DynamicObject copy = new DynamicObject(o.getDynamicObjectType());
		o.copyTo(copy, clearPrimaryKeyValue);
		return copy;
	}
}
