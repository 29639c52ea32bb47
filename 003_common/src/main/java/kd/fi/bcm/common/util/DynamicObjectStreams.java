/*
 * Turns dynamic objects and their collections into serializable snapshots on write, and back into
 * dynamic objects on read, by hooking the replace and resolve steps of the object streams. On
 * write, describe builds one TypeDesc per DynamicObjectType and the Writer caches it, so the
 * stream writes each description once and later uses refer back to it. Each object becomes an
 * ObjectSnapshot of its values by property name, and each collection becomes a CollectionSnapshot
 * of its rows. On read, the Reader maps each description to one new DynamicObjectType and fills
 * new objects from the snapshots. Output of a Writer is read back with a Reader.
 */
package kd.fi.bcm.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicRefIdProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Object streams for {@link ObjectSerialUtil} that also take dynamic objects and their collections,
 * which are not serializable themselves: each is written as its type's description and its values
 * (a reference keeps only the id of the object it points at, read again when asked for; an entry
 * keeps its rows). A read object has a type of its own, made from that description.
 */
final class DynamicObjectStreams {

	private DynamicObjectStreams() {
	}

	/** A property of a type: kind S (simple), C (reference) or L (collection). */
	private static final class PropertyDesc implements Serializable {
		private static final long serialVersionUID = 1L;
		String name;
		String alias;
		/**
		 * Decides which of the other fields are set: S uses valueType, localized and defaultValue;
		 * C uses refEntity; L uses itemType and multi.
		 */
		char kind;
		Class<?> valueType;
		boolean localized;
		Object defaultValue;
		String refEntity;
		TypeDesc itemType;
		boolean multi;
	}

	private static final class TypeDesc implements Serializable {
		private static final long serialVersionUID = 1L;
		String name;
		final List<PropertyDesc> properties = new ArrayList<>();
	}

	private static final class ObjectSnapshot implements Serializable {
		private static final long serialVersionUID = 1L;
		TypeDesc type;
		/**
		 * Keyed by property name in the type's property order; a reference holds its id, an entry
		 * a list of its rows, a localized text a map.
		 */
		final Map<String, Object> values = new LinkedHashMap<>();
	}

	private static final class CollectionSnapshot implements Serializable {
		private static final long serialVersionUID = 1L;
		TypeDesc type;
		final List<Object> rows = new ArrayList<>();
	}

	/**
	 * Adds the description to done before walking its properties, so a type that reaches itself
	 * through an entry's row type gets the same unfinished description back instead of recursing
	 * forever; the same map makes every use of one type share one description object.
	 */
	private static TypeDesc describe(DynamicObjectType type, Map<DynamicObjectType, TypeDesc> done) {
		TypeDesc d = done.get(type);
		if (d != null) {
			return d;
		}
		d = new TypeDesc();
		done.put(type, d);
		d.name = type.getName();
		for (IDataEntityProperty ip : type.getProperties()) {
			DynamicProperty p = (DynamicProperty) ip;
			if (p instanceof DynamicRefIdProperty) {
				// made again with its reference
				continue;
			}
			PropertyDesc pd = new PropertyDesc();
			pd.name = p.getName();
			pd.alias = p.getAlias();
			if (p instanceof DynamicComplexProperty) {
				pd.kind = 'C';
				pd.refEntity = ((DynamicComplexProperty) p).getRefEntity();
			} else if (p instanceof DynamicCollectionProperty) {
				pd.kind = 'L';
				pd.itemType = describe(((DynamicCollectionProperty) p).getItemType(), done);
				pd.multi = ((DynamicCollectionProperty) p).isMultiValue();
			} else {
				pd.kind = 'S';
				pd.valueType = p.getPropertyType();
				pd.localized = p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).isLocalized();
				// A default value that cannot be serialized is dropped and comes back as null
				// after reading.
				pd.defaultValue = p.getDefaultValue() instanceof Serializable ? p.getDefaultValue() : null;
			}
			d.properties.add(pd);
		}
		return d;
	}

	/** Writes dynamic objects and their collections as descriptions and values. */
	static final class Writer extends ObjectOutputStream {
		/**
		 * One description per type for this stream, so the stream writes each description once and
		 * refers back to it afterwards.
		 */
		private final Map<DynamicObjectType, TypeDesc> types = new HashMap<>();

		Writer(OutputStream out) throws IOException {
			super(out);
			// Without this the stream never calls replaceObject.
			enableReplaceObject(true);
		}

		@Override
		protected Object replaceObject(Object obj) {
			if (obj instanceof DynamicObject) {
				DynamicObject o = (DynamicObject) obj;
				ObjectSnapshot s = new ObjectSnapshot();
				s.type = describe(o.getDynamicObjectType(), types);
				for (PropertyDesc p : s.type.properties) {
					if (p.kind == 'C') {
						// Reads the reference's id property (its name plus "_id"), so the
						// referenced object itself is not written.
						s.values.put(p.name, o.get(p.name + "_id"));
					} else if (p.kind == 'L') {
						// the rows are written as objects of their own, each replaced in turn
						s.values.put(p.name, new ArrayList<Object>(o.getDynamicObjectCollection(p.name)));
					} else {
						Object v = o.get(p.name);
						// A localized text goes out as a plain map copy, which the Reader turns
						// back into a LocaleString.
						s.values.put(p.name, v instanceof LocaleString ? new HashMap<>((LocaleString) v) : v);
					}
				}
				return s;
			}
			if (obj instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) obj;
				CollectionSnapshot s = new CollectionSnapshot();
				s.type = rows.getDynamicObjectType() == null ? null : describe(rows.getDynamicObjectType(), types);
				s.rows.addAll(rows);
				return s;
			}
			return obj;
		}
	}

	/** Reads what {@link Writer} wrote, making the dynamic objects again. */
	static final class Reader extends ObjectInputStream {
		/**
		 * Keyed by the read description objects themselves: the stream hands back the same
		 * instance for every reference to one written description, so each description gives
		 * exactly one type.
		 */
		private final Map<TypeDesc, DynamicObjectType> types = new HashMap<>();

		Reader(InputStream in) throws IOException {
			super(in);
			enableResolveObject(true);
		}

		private DynamicObjectType type(TypeDesc d) {
			DynamicObjectType t = types.get(d);
			if (t != null) {
				return t;
			}
			// Stored before the properties are added, as in describe, so a row type that refers
			// back to this type gets it rather than recursing.
			t = new DynamicObjectType(d.name);
			types.put(d, t);
			for (PropertyDesc p : d.properties) {
				DynamicProperty prop;
				if (p.kind == 'C') {
					prop = new DynamicComplexProperty(p.name, p.alias, p.refEntity);
				} else if (p.kind == 'L') {
					prop = new DynamicCollectionProperty(p.name, type(p.itemType), p.multi);
				} else {
					DynamicSimpleProperty sp = new DynamicSimpleProperty(p.name, p.alias, p.valueType);
					sp.setLocalized(p.localized);
					sp.setDefaultValue(p.defaultValue);
					prop = sp;
				}
				t.addProperty(prop);
			}
			return t;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected Object resolveObject(Object obj) {
			if (obj instanceof ObjectSnapshot) {
				ObjectSnapshot s = (ObjectSnapshot) obj;
				DynamicObject o = new DynamicObject(type(s.type));
				for (PropertyDesc p : s.type.properties) {
					Object v = s.values.get(p.name);
					if (p.kind == 'C') {
						o.setReferenceId(p.name, v);
					} else if (p.kind == 'L') {
						DynamicObjectCollection rows = o.getDynamicObjectCollection(p.name);
						// The rows were read, and so resolved, while this snapshot was being read,
						// so the list already holds DynamicObjects.
						for (Object row : (List<Object>) v) {
							rows.add((DynamicObject) row);
						}
					} else if (v instanceof Map) {
						o.set(p.name, LocaleString.fromMap((Map<String, String>) v));
					} else {
						o.set(p.name, v);
					}
				}
				return o;
			}
			if (obj instanceof CollectionSnapshot) {
				CollectionSnapshot s = (CollectionSnapshot) obj;
				// A collection written without a type is rebuilt without one too.
				DynamicObjectCollection rows = new DynamicObjectCollection(s.type == null ? null : type(s.type), null);
				for (Object row : s.rows) {
					rows.add((DynamicObject) row);
				}
				return rows;
			}
			return obj;
		}
	}
}
