package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicRefIdProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.impl.EntityStore;

/**
 * Stand-in of the host's dynamic object: the values of one object of a dynamic type, by property
 * name. A reference holds the id of the referenced object, which is read from the database the
 * first time it is asked for. Names may be paths through references ("model.number", also to set a
 * field of the referenced object); a reference's id is its property "name_id".
 */
public class DynamicObject {

	private final DynamicObjectType type;
	private final Object[] values;
	private final Map<String, Object> refIds = new HashMap<>();
	private final DataEntityState state = new DataEntityState();
	private Object parent;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		this.values = new Object[type.getProperties().size()];
		for (int i = 0; i < values.length; i++) {
			DynamicProperty p = (DynamicProperty) type.getProperties().get(i);
			if (p instanceof DynamicCollectionProperty) {
				DynamicCollectionProperty cp = (DynamicCollectionProperty) p;
				values[i] = cp.isMultiValue() ? new MulBasedataDynamicObjectCollection(cp.getItemType(), this)
						: new DynamicObjectCollection(cp.getItemType(), this);
			} else if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).isLocalized()) {
				Object d = p.getDefaultValue();
				values[i] = new OrmLocaleValue(d == null ? null : d.toString());
			} else if (!(p instanceof DynamicComplexProperty)) {
				values[i] = p.getDefaultValue();
			}
		}
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	/** The object or collection that holds this entry row, or null. */
	public Object getParent() {
		return parent;
	}

	void setParent(Object parent) {
		this.parent = parent;
	}

	public Object getPkValue() {
		DynamicProperty pk = type.getPrimaryKey();
		return pk == null ? null : values[pk.getOrdinal()];
	}

	private DynamicProperty property(String name) {
		DynamicProperty p = type.getProperty(name);
		if (p == null) {
			throw new IllegalArgumentException("no property " + name + " in " + type.getName());
		}
		return p;
	}

	public Object get(int index) {
		return get((DynamicProperty) type.getProperties().get(index));
	}

	public Object get(String name) {
		DynamicProperty p = type.getProperty(name);
		if (p != null) {
			return get(p);
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			DynamicProperty head = type.getProperty(name.substring(0, dot));
			if (head instanceof DynamicComplexProperty) {
				DynamicObject ref = (DynamicObject) get(head);
				return ref == null ? null : ref.get(name.substring(dot + 1));
			}
		}
		throw new IllegalArgumentException("no property " + name + " in " + type.getName());
	}

	private Object get(DynamicProperty p) {
		if (p instanceof DynamicRefIdProperty) {
			return refId(((DynamicRefIdProperty) p).getRefProperty());
		}
		Object v = values[p.getOrdinal()];
		if (p instanceof DynamicComplexProperty && v == null) {
			Object id = refIds.get(p.getName());
			if (id != null && !isZero(id)) {
				v = EntityStore.loadReference(((DynamicComplexProperty) p).getRefEntity(), id);
				values[p.getOrdinal()] = v;
			}
		}
		return v;
	}

	private Object refId(DynamicComplexProperty p) {
		Object v = values[p.getOrdinal()];
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		Object id = refIds.get(p.getName());
		return id == null ? 0L : id;
	}

	private static boolean isZero(Object id) {
		return (id instanceof Number && ((Number) id).longValue() == 0L) || "".equals(id) || "0".equals(id);
	}

	/** Sets the property at the index of the type's properties. */
	public void set(int index, Object value) {
		set((DynamicProperty) type.getProperties().get(index), value);
	}

	public void set(String name, Object value) {
		DynamicProperty p = type.getProperty(name);
		int dot = name.indexOf('.');
		if (p == null && dot > 0 && type.getProperty(name.substring(0, dot)) instanceof DynamicComplexProperty) {
			DynamicObject ref = getDynamicObject(name.substring(0, dot));
			if (ref == null) {
				throw new IllegalArgumentException("no object in " + name.substring(0, dot) + " to set " + name);
			}
			ref.set(name.substring(dot + 1), value);
			return;
		}
		if (p == null) {
			p = property(name);
		}
		set(p, value);
	}

	@SuppressWarnings("unchecked")
	private void set(DynamicProperty p, Object value) {
		int i = p.getOrdinal();
		if (p instanceof DynamicRefIdProperty) {
			// an id that the reference already holds keeps the object read or set
			DynamicComplexProperty ref = ((DynamicRefIdProperty) p).getRefProperty();
			if (!String.valueOf(refId(ref)).equals(String.valueOf(value))) {
				values[ref.getOrdinal()] = null;
				refIds.put(ref.getName(), value);
			}
		} else if (p instanceof DynamicComplexProperty) {
			if (value instanceof DynamicObject) {
				values[i] = value;
				refIds.put(p.getName(), ((DynamicObject) value).getPkValue());
			} else {
				values[i] = null;
				refIds.put(p.getName(), value);
			}
		} else if (p instanceof DynamicCollectionProperty) {
			DynamicObjectCollection rows = (DynamicObjectCollection) values[i];
			if (value != rows) {
				rows.clear();
				if (value != null) {
					rows.addAll((java.util.Collection<DynamicObject>) value);
				}
			}
		} else if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).isLocalized()) {
			if (value instanceof LocaleString) {
				OrmLocaleValue v = new OrmLocaleValue();
				v.putAll((LocaleString) value);
				values[i] = v;
			} else {
				values[i] = new OrmLocaleValue(value == null ? null : value.toString());
			}
		} else {
			values[i] = convert(value, p.getPropertyType());
		}
		state.markChanged();
	}

	/** Sets a reference's id as read from the database, without reading the referenced object. */
	public void setReferenceId(String name, Object id) {
		DynamicProperty p = property(name);
		values[p.getOrdinal()] = null;
		refIds.put(p.getName(), id);
	}

	/** Values as the property's type holds them. */
	static Object convert(Object v, Class<?> t) {
		if (v == null || t == null || t.isInstance(v)) {
			return v;
		}
		String s = v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
		if (t == Long.class) {
			return v instanceof Number ? ((Number) v).longValue() : s.trim().isEmpty() ? 0L : Long.valueOf(s.trim());
		}
		if (t == Integer.class) {
			return v instanceof Number ? ((Number) v).intValue() : s.trim().isEmpty() ? 0 : Integer.valueOf(s.trim());
		}
		if (t == BigDecimal.class) {
			return s.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(s.trim());
		}
		if (t == Boolean.class) {
			return "1".equals(s) || "true".equalsIgnoreCase(s);
		}
		if (t == String.class) {
			return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : s;
		}
		if (t == Date.class && v instanceof Date) {
			return new Date(((Date) v).getTime());
		}
		if (t == Date.class && !s.trim().isEmpty()) {
			return java.sql.Timestamp.valueOf(s.trim().length() == 10 ? s.trim() + " 00:00:00" : s.trim());
		}
		return v;
	}

	public String getString(String name) {
		Object v = get(name);
		if (v == null) {
			return null;
		}
		if (v instanceof ILocaleString) {
			return ((ILocaleString) v).getLocaleValue();
		}
		if (v instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) v).getPkValue());
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? "1" : "0";
		}
		return v.toString();
	}

	public long getLong(String name) {
		Object v = get(name);
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		return v == null ? 0L : (Long) convert(v, Long.class);
	}

	public int getInt(String name) {
		Object v = get(name);
		return v == null ? 0 : (Integer) convert(v, Integer.class);
	}

	public boolean getBoolean(String name) {
		Object v = get(name);
		return v != null && (Boolean) convert(v, Boolean.class);
	}

	public BigDecimal getBigDecimal(String name) {
		Object v = get(name);
		return v == null ? BigDecimal.ZERO : (BigDecimal) convert(v, BigDecimal.class);
	}

	public Date getDate(String name) {
		Object v = get(name);
		return v == null ? null : (Date) convert(v, Date.class);
	}

	public DynamicObject getDynamicObject(String name) {
		Object v = get(name);
		return v instanceof DynamicObject ? (DynamicObject) v : null;
	}

	public DynamicObject getDynamicObject(int index) {
		Object v = get(index);
		return v instanceof DynamicObject ? (DynamicObject) v : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	public ILocaleString getLocaleString(String name) {
		Object v = get(name);
		if (v instanceof ILocaleString) {
			return (ILocaleString) v;
		}
		return new LocaleString(v == null ? null : v.toString());
	}

	/** Copies the values into another object of the type: entries deeply, references as they are. */
	void copyTo(DynamicObject target, boolean clearPrimaryKey) {
		for (int i = 0; i < values.length; i++) {
			DynamicProperty p = (DynamicProperty) type.getProperties().get(i);
			Object v = values[i];
			if (p instanceof DynamicCollectionProperty) {
				DynamicObjectCollection rows = (DynamicObjectCollection) target.values[i];
				for (DynamicObject row : (DynamicObjectCollection) v) {
					DynamicObject copy = new DynamicObject(row.type);
					row.copyTo(copy, clearPrimaryKey);
					rows.add(copy);
				}
			} else if (v instanceof OrmLocaleValue) {
				OrmLocaleValue copy = new OrmLocaleValue();
				copy.putAll((OrmLocaleValue) v);
				target.values[i] = copy;
			} else {
				target.values[i] = v;
			}
		}
		target.refIds.putAll(refIds);
		DynamicProperty pk = type.getPrimaryKey();
		if (clearPrimaryKey && pk != null) {
			target.values[pk.getOrdinal()] = pk.getDefaultValue() == null ? 0L : pk.getDefaultValue();
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(type.getName()).append('{');
		for (int i = 0; i < values.length; i++) {
			DynamicProperty p = (DynamicProperty) type.getProperties().get(i);
			if (p instanceof DynamicRefIdProperty) {
				continue;
			}
			if (i > 0) {
				sb.append(", ");
			}
			Object v = values[i];
			if (p instanceof DynamicComplexProperty) {
				v = refId((DynamicComplexProperty) p);
			}
			sb.append(p.getName()).append('=').append(v);
		}
		return sb.append('}').toString();
	}
}
