package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in of the host's list of dynamic objects of one type: entry rows, multi-value references
 * or query rows.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private final transient DynamicObjectType type;
	private final transient Object parent;

	public DynamicObjectCollection() {
		this(null, null);
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent) {
		this.type = type;
		this.parent = parent;
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
		this(type, parent);
		addAll(rows);
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	/** Adds a new row of the collection's type and returns it. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		if (row != null && parent != null) {
			row.setParent(parent);
		}
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		if (row != null && parent != null) {
			row.setParent(parent);
		}
		super.add(index, row);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> rows) {
		for (DynamicObject row : rows) {
			add(row);
		}
		return !rows.isEmpty();
	}
}
