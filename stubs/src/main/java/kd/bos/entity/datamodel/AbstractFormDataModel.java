package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicRefIdProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.impl.EntityStore;

/**
 * Stand-in of the host's form data model (the host's is abstract; this one is the model of every
 * form). It holds one dynamic object of the form's own entity type:
 * <ul>
 * <li>When the form id names an entity that has a table, the type starts as a copy of that
 * entity's type (its fields, entries and columns), so the data saves and loads through the ORM;
 * the copy is the form's own, so fields that only the form has can join it.</li>
 * <li>When the form id has no table, the type is built in memory and starts with "id" only.</li>
 * </ul>
 * A plug-in may put another type in place in getEntityType. A field or entry that the plug-ins set
 * or ask for and that the type lacks joins it without a column (it is not saved): a field set to a
 * dynamic object becomes a reference, any other keeps its values as given; an entry field joins
 * the entry used last; a field never set reads as null, a text column that holds nothing as "".
 * Entry rows carry "seq" (from 1) when their type has it (entries made in memory do). A type that
 * gains fields after the data was made is caught up by copying the data into new objects of the
 * grown type.
 */
public class AbstractFormDataModel implements IDataModel {

	/** Receives the model's events; the form view passes them on to its plug-ins. */
	public interface Listener {
		void propertyChanged(PropertyChangedArgs e);

		void afterAddRow(AfterAddRowEventArgs e);
	}

	private final String entityId;
	private final boolean table;
	private final MainEntityType type;
	private DynamicObject data;
	private final Map<DynamicObjectType, Integer> builtSizes = new IdentityHashMap<>();
	private final Map<String, Integer> currentRows = new HashMap<>();
	private String lastEntry;
	private int initLevel;
	private boolean dataChanged;
	private Listener listener;

	public AbstractFormDataModel(String entityId, MainEntityType type, boolean table) {
		this.entityId = entityId;
		this.type = type;
		this.table = table;
		createNewData();
	}

	/** The type of an entity that has a table, or null when the name has none. */
	public static MainEntityType tableType(String entityId) {
		try {
			return EntityStore.type(entityId);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The form's own copy of an entity's type: the same fields, entries and columns. */
	public static MainEntityType copyOf(MainEntityType source) {
		MainEntityType copy = new MainEntityType(source.getName());
		copyInto(source, copy);
		return copy;
	}

	private static void copyInto(DynamicObjectType from, DynamicObjectType to) {
		to.setAlias(from.getAlias());
		to.setPkColumn(from.getPkColumn());
		to.setDisplayName(from.getDisplayName());
		for (IDataEntityProperty ip : from.getProperties()) {
			DynamicProperty p = (DynamicProperty) ip;
			DynamicProperty q;
			if (p instanceof DynamicRefIdProperty) {
				// added with its reference
				continue;
			} else if (p instanceof DynamicCollectionProperty) {
				DynamicCollectionProperty cp = (DynamicCollectionProperty) p;
				EntryType item = new EntryType(cp.getItemType().getName());
				copyInto(cp.getItemType(), item);
				q = new DynamicCollectionProperty(p.getName(), item, cp.isMultiValue());
			} else if (p instanceof BasedataProp) {
				q = new BasedataProp(p.getName(), p.getAlias(), ((BasedataProp) p).getBaseEntityId());
			} else if (p instanceof DynamicComplexProperty) {
				q = new DynamicComplexProperty(p.getName(), p.getAlias(), ((DynamicComplexProperty) p).getRefEntity());
			} else {
				DynamicSimpleProperty sp = new DynamicSimpleProperty(p.getName(), p.getAlias(), p.getPropertyType());
				sp.setLocalized(p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).isLocalized());
				sp.setDefaultValue(p.getDefaultValue());
				q = sp;
			}
			q.setDisplayName(p.getDisplayName());
			to.addProperty(q);
		}
	}

	/** A type in memory for a form without a table: only "id", growing as fields are set. */
	public static MainEntityType memoryType(String formId) {
		MainEntityType t = new MainEntityType(formId);
		DynamicSimpleProperty id = new DynamicSimpleProperty("id", null, Long.class);
		id.setDefaultValue(0L);
		t.addProperty(id);
		return t;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public String getEntityId() {
		return entityId;
	}

	/** The form id names an entity that has a table. */
	public boolean hasTable() {
		return table;
	}

	// ---------------------------------------------------------------- data

	/** Replaces the data with a new object of the form's type. */
	public void createNewData() {
		data = new DynamicObject(type);
		currentRows.clear();
		remember(type);
		dataChanged = false;
	}

	/** Takes an object read from the database as the form's data. */
	public void loadData(DynamicObject loaded) {
		if (loaded.getDynamicObjectType() == type) {
			data = loaded;
		} else {
			data = copy(loaded, type);
		}
		remember(type);
		currentRows.clear();
		dataChanged = false;
	}

	@Override
	public DynamicObject getDataEntity() {
		sync();
		return data;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return getDataEntity();
	}

	@Override
	public MainEntityType getDataEntityType() {
		return type;
	}

	@Override
	public void beginInit() {
		initLevel++;
	}

	@Override
	public void endInit() {
		if (initLevel > 0) {
			initLevel--;
		}
	}

	@Override
	public void setDataChanged(boolean changed) {
		dataChanged = changed;
	}

	/** Whether the data changed since it was made, loaded or marked unchanged. */
	public boolean getDataChanged() {
		return dataChanged;
	}

	// ---------------------------------------------------------------- values

	@Override
	public IDataEntityProperty getProperty(String name) {
		IDataEntityProperty p = type.getProperties().get(name);
		if (p != null) {
			return p;
		}
		DynamicCollectionProperty entry = entryOf(name);
		return entry == null ? null : entry.getItemType().getProperty(name);
	}

	@Override
	public Object getValue(String name) {
		sync();
		DynamicProperty p = type.getProperty(name);
		if (p != null) {
			return text(p, data.get(name));
		}
		DynamicCollectionProperty entry = entryOf(name);
		if (entry != null) {
			DynamicObjectCollection rows = data.getDynamicObjectCollection(entry.getName());
			int row = currentRow(entry.getName(), rows);
			return row < 0 ? null : text(entry.getItemType().getProperty(name), rows.get(row).get(name));
		}
		return null;
	}

	/** A text field that holds nothing reads as "", as the host's text fields do. */
	private static Object text(IDataEntityProperty p, Object value) {
		return value == null && p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).getPropertyType() == String.class
				&& !((DynamicSimpleProperty) p).isLocalized() ? "" : value;
	}

	@Override
	public Object getValue(String name, int rowIndex) {
		sync();
		if (type.getProperty(name) != null) {
			return text(type.getProperty(name), data.get(name));
		}
		DynamicCollectionProperty entry = entryOf(name);
		if (entry != null) {
			DynamicObjectCollection rows = data.getDynamicObjectCollection(entry.getName());
			// no row (e.g. the current row -1 of an empty entry) has no value, as in the host's model
			return rowIndex < 0 || rowIndex >= rows.size() ? null : text(entry.getItemType().getProperty(name), rows.get(rowIndex).get(name));
		}
		return null;
	}

	@Override
	public void setValue(String name, Object value) {
		sync();
		if (type.getProperty(name) == null) {
			DynamicCollectionProperty entry = entryOf(name);
			if (entry != null) {
				DynamicObjectCollection rows = data.getDynamicObjectCollection(entry.getName());
				setValue(name, value, currentRow(entry.getName(), rows));
				return;
			}
		}
		setValue(name, value, -1);
	}

	@Override
	public void setValue(String name, Object value, int rowIndex) {
		sync();
		DynamicObject target;
		DynamicObjectType owner;
		// a row's own key (id) is the entry row's when a row is named: the header's id is no row's
		boolean rowKey = "id".equals(name) && rowIndex >= 0 && lastEntry != null;
		if (type.getProperty(name) != null && !rowKey) {
			target = data;
			owner = type;
			rowIndex = -1;
		} else {
			DynamicCollectionProperty entry = rowKey ? (DynamicCollectionProperty) type.getProperty(lastEntry) : entryOf(name);
			if (entry == null && rowIndex >= 0 && lastEntry != null) {
				entry = (DynamicCollectionProperty) type.getProperty(lastEntry);
			}
			if (entry == null) {
				grow(type, name, value);
				target = data;
				owner = type;
				rowIndex = -1;
			} else {
				owner = entry.getItemType();
				if (owner.getProperty(name) == null) {
					grow(owner, name, value);
				}
				DynamicObjectCollection rows = data.getDynamicObjectCollection(entry.getName());
				if (rowIndex < 0 || rowIndex >= rows.size()) {
					throw new IndexOutOfBoundsException("row " + rowIndex + " of entry " + entry.getName() + " ("
							+ rows.size() + " rows)");
				}
				target = rows.get(rowIndex);
				lastEntry = entry.getName();
			}
		}
		DynamicProperty p = owner.getProperty(name);
		Object oldKey = key(target, p);
		Object old = p instanceof DynamicCollectionProperty ? oldKey : target.get(name);
		write(target, p, value);
		Object now = target.get(name);
		if (same(oldKey, key(target, p))) {
			return;
		}
		dataChanged = true;
		if (initLevel == 0 && listener != null) {
			listener.propertyChanged(new PropertyChangedArgs(p,
					new ChangeData[]{new ChangeData(rowIndex, target, old, now)}));
		}
	}

	/** Sets a value of an entry row named by the entry, adding the field to the entry when it lacks it. */
	public void setEntryValue(String entry, String name, Object value, int rowIndex) {
		getEntryEntity(entry);
		lastEntry = entry;
		DynamicObjectType item = ((DynamicCollectionProperty) type.getProperty(entry)).getItemType();
		if (item.getProperty(name) == null) {
			grow(item, name, value);
		}
		setValue(name, value, rowIndex);
	}

	@Override
	public void setItemValueByID(String name, Object id, int rowIndex) {
		setValue(name, id, rowIndex);
	}

	/** What tells whether a field changed: its value; the ids referred to for a multi-value field. */
	private static Object key(DynamicObject target, DynamicProperty p) {
		if (p instanceof DynamicCollectionProperty) {
			List<Object> ids = new ArrayList<>();
			for (DynamicObject row : target.getDynamicObjectCollection(p.getName())) {
				DynamicComplexProperty ref = refOf(row.getDynamicObjectType());
				ids.add(ref == null ? row.getPkValue() : row.get(ref.getName() + "_id"));
			}
			return ids;
		}
		return target.get(p.getName());
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof DynamicObject && b instanceof DynamicObject) {
			return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue())
					&& ((DynamicObject) a).getPkValue() != null;
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		if (a instanceof ILocaleString && b instanceof ILocaleString) {
			return Objects.equals(((ILocaleString) a).getLocaleValue(), ((ILocaleString) b).getLocaleValue());
		}
		return Objects.equals(a, b);
	}

	private static void write(DynamicObject target, DynamicProperty p, Object value) {
		String name = p.getName();
		if (p instanceof DynamicComplexProperty) {
			target.set(name, value instanceof DynamicObject ? value : id(value));
		} else if (p instanceof DynamicCollectionProperty) {
			DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
			DynamicComplexProperty ref = refOf(rows.getDynamicObjectType());
			List<Object> refs = new ArrayList<>();
			for (Object v : values(value)) {
				if (v instanceof DynamicObject && ref != null
						&& ((DynamicObject) v).getDynamicObjectType().getProperty(ref.getName()) instanceof DynamicComplexProperty) {
					v = ((DynamicObject) v).get(ref.getName());
				}
				refs.add(v instanceof DynamicObject ? v : id(v));
			}
			rows.clear();
			for (Object v : refs) {
				DynamicObject row = rows.addNew();
				if (ref != null) {
					row.set(ref.getName(), v);
				}
			}
		} else if (p.getPropertyType() == Date.class && value instanceof String) {
			target.set(name, date((String) value));
		} else if (p.getPropertyType() == Long.class && value instanceof DynamicObject) {
			target.set(name, ((DynamicObject) value).getPkValue());
		} else {
			target.set(name, value);
		}
	}

	private static List<Object> values(Object value) {
		List<Object> list = new ArrayList<>();
		if (value instanceof Object[]) {
			for (Object v : (Object[]) value) {
				list.add(v);
			}
		} else if (value instanceof Collection) {
			list.addAll((Collection<?>) value);
		} else if (value instanceof String && !((String) value).isEmpty()) {
			for (String v : ((String) value).split(",")) {
				list.add(v.trim());
			}
		} else if (value != null) {
			list.add(value);
		}
		return list;
	}

	/** An id as the database keeps it: numbers as Long; null for an empty id. */
	private static Object id(Object value) {
		if (value == null || "".equals(value)) {
			return null;
		}
		if (value instanceof Number) {
			long l = ((Number) value).longValue();
			return l == 0L ? null : (Object) l;
		}
		String s = value.toString().trim();
		if (s.matches("-?\\d+")) {
			long l = Long.parseLong(s);
			return l == 0L ? null : (Object) l;
		}
		return s;
	}

	private static Date date(String s) {
		String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
		for (String pattern : patterns) {
			try {
				return new SimpleDateFormat(pattern).parse(s.trim());
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		throw new IllegalArgumentException("not a date: " + s);
	}

	private static DynamicComplexProperty refOf(DynamicObjectType itemType) {
		if (itemType != null) {
			for (IDataEntityProperty p : itemType.getProperties()) {
				if (p instanceof DynamicComplexProperty) {
					return (DynamicComplexProperty) p;
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- entries

	/** The entry whose rows hold the field, or null. */
	private DynamicCollectionProperty entryOf(String field) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof DynamicCollectionProperty && !((DynamicCollectionProperty) p).isMultiValue()
					&& ((DynamicCollectionProperty) p).getItemType().getProperty(field) != null) {
				return (DynamicCollectionProperty) p;
			}
		}
		return null;
	}

	private DynamicCollectionProperty entry(String entry) {
		DynamicProperty p = type.getProperty(entry);
		if (p == null) {
			EntryType item = new EntryType(entry);
			DynamicSimpleProperty id = new DynamicSimpleProperty("id", null, Long.class);
			id.setDefaultValue(0L);
			item.addProperty(id);
			DynamicSimpleProperty seq = new DynamicSimpleProperty("seq", null, Integer.class);
			seq.setDefaultValue(0);
			item.addProperty(seq);
			type.addProperty(new DynamicCollectionProperty(entry, item, false));
			sync();
			p = type.getProperty(entry);
		}
		if (!(p instanceof DynamicCollectionProperty)) {
			throw new IllegalArgumentException("no entry " + entry + " in form " + entityId);
		}
		return (DynamicCollectionProperty) p;
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entry) {
		sync();
		entry(entry);
		lastEntry = entry;
		return data.getDynamicObjectCollection(entry);
	}

	@Override
	public DynamicObject getEntryRowEntity(String entry, int rowIndex) {
		DynamicObjectCollection rows = getEntryEntity(entry);
		return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
	}

	@Override
	public int getEntryRowCount(String entry) {
		return getEntryEntity(entry).size();
	}

	private int currentRow(String entry, DynamicObjectCollection rows) {
		Integer row = currentRows.get(entry);
		if (row == null || row >= rows.size()) {
			return rows.isEmpty() ? -1 : 0;
		}
		return row;
	}

	@Override
	public int getEntryCurrentRowIndex(String entry) {
		return currentRow(entry, getEntryEntity(entry));
	}

	@Override
	public void setEntryCurrentRowIndex(String entry, int rowIndex) {
		getEntryEntity(entry);
		currentRows.put(entry, rowIndex);
	}

	@Override
	public int createNewEntryRow(String entry) {
		return insertEntryRow(entry, getEntryEntity(entry).size());
	}

	@Override
	public int insertEntryRow(String entry, int rowIndex) {
		DynamicObjectCollection rows = getEntryEntity(entry);
		int at = Math.max(0, Math.min(rowIndex, rows.size()));
		DynamicObject row = rows.addNew();
		if (at < rows.size() - 1) {
			rows.remove(rows.size() - 1);
			rows.add(at, row);
		}
		renumber(rows);
		currentRows.put(entry, at);
		dataChanged = true;
		fireAddRows(entry, new RowDataEntity[]{new RowDataEntity(at, row)});
		return at;
	}

	@Override
	public int[] batchCreateNewEntryRow(String entry, int count) {
		DynamicObjectCollection rows = getEntryEntity(entry);
		int[] indexes = new int[count];
		RowDataEntity[] added = new RowDataEntity[count];
		for (int i = 0; i < count; i++) {
			DynamicObject row = rows.addNew();
			indexes[i] = rows.size() - 1;
			added[i] = new RowDataEntity(indexes[i], row);
		}
		renumber(rows);
		if (count > 0) {
			currentRows.put(entry, indexes[count - 1]);
			dataChanged = true;
			fireAddRows(entry, added);
		}
		return indexes;
	}

	@Override
	public int[] batchCreateNewEntryRow(String entry, TableValueSetter values) {
		DynamicObjectCollection rows = getEntryEntity(entry);
		DynamicObjectType item = rows.getDynamicObjectType();
		for (String field : values.getFields()) {
			if (item.getProperty(field) == null) {
				grow(item, field, values.getCount() > 0 ? values.getValue(field, 0) : null);
			}
		}
		rows = getEntryEntity(entry);
		int[] indexes = new int[values.getCount()];
		RowDataEntity[] added = new RowDataEntity[values.getCount()];
		for (int i = 0; i < values.getCount(); i++) {
			DynamicObject row = rows.addNew();
			for (String field : values.getFields()) {
				write(row, rows.getDynamicObjectType().getProperty(field), values.getValue(field, i));
			}
			indexes[i] = rows.size() - 1;
			added[i] = new RowDataEntity(indexes[i], row);
		}
		renumber(rows);
		if (indexes.length > 0) {
			dataChanged = true;
			fireAddRows(entry, added);
		}
		return indexes;
	}

	private void fireAddRows(String entry, RowDataEntity[] rows) {
		if (initLevel == 0 && listener != null) {
			listener.afterAddRow(new AfterAddRowEventArgs(type.getProperty(entry), rows));
		}
	}

	private static void renumber(DynamicObjectCollection rows) {
		if (rows.getDynamicObjectType().getProperty("seq") == null) {
			return;
		}
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).set("seq", i + 1);
		}
	}

	@Override
	public void deleteEntryRow(String entry, int rowIndex) {
		deleteEntryRows(entry, new int[]{rowIndex});
	}

	@Override
	public void deleteEntryRows(String entry, int[] rowIndexes) {
		DynamicObjectCollection rows = getEntryEntity(entry);
		int[] sorted = rowIndexes.clone();
		java.util.Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--) {
			if (sorted[i] >= 0 && sorted[i] < rows.size()) {
				rows.remove(sorted[i]);
			}
		}
		renumber(rows);
		if (sorted.length > 0) {
			dataChanged = true;
		}
		Integer current = currentRows.get(entry);
		if (current != null && current >= rows.size()) {
			currentRows.put(entry, rows.size() - 1);
		}
	}

	@Override
	public void deleteEntryData(String entry) {
		DynamicObjectCollection rows = getEntryEntity(entry);
		if (!rows.isEmpty()) {
			dataChanged = true;
		}
		rows.clear();
		currentRows.remove(entry);
	}

	@Override
	public void clearNoDataRow() {
		sync();
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof DynamicCollectionProperty && !((DynamicCollectionProperty) p).isMultiValue()) {
				DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
				rows.removeIf(AbstractFormDataModel::isEmptyRow);
				renumber(rows);
			}
		}
	}

	private static boolean isEmptyRow(DynamicObject row) {
		for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
			String n = p.getName();
			if ("id".equals(n) || "seq".equals(n)) {
				continue;
			}
			Object v = p instanceof DynamicComplexProperty ? row.get(n + "_id") : row.get(n);
			if (!isEmptyValue(v)) {
				return false;
			}
		}
		return true;
	}

	private static boolean isEmptyValue(Object v) {
		if (v == null || Boolean.FALSE.equals(v)) {
			return true;
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString()).signum() == 0;
		}
		if (v instanceof ILocaleString) {
			String s = ((ILocaleString) v).getLocaleValue();
			return s == null || s.trim().isEmpty();
		}
		if (v instanceof Collection) {
			return ((Collection<?>) v).isEmpty();
		}
		return v.toString().trim().isEmpty();
	}

	// ---------------------------------------------------------------- a type that grows

	/** Adds a field without a column: a reference for a dynamic object, else a plain value. */
	private void grow(DynamicObjectType owner, String name, Object sample) {
		DynamicProperty p;
		if (sample instanceof DynamicObject) {
			p = new DynamicComplexProperty(name, null, ((DynamicObject) sample).getDynamicObjectType().getName());
		} else {
			p = new DynamicSimpleProperty(name, null, Object.class);
		}
		owner.addProperty(p);
		sync();
	}

	private void remember(DynamicObjectType t) {
		builtSizes.put(t, t.getProperties().size());
		for (IDataEntityProperty p : t.getProperties()) {
			if (p instanceof DynamicCollectionProperty) {
				remember(((DynamicCollectionProperty) p).getItemType());
			}
		}
	}

	private boolean outOfDate(DynamicObjectType t) {
		Integer n = builtSizes.get(t);
		if (n == null || n != t.getProperties().size()) {
			return true;
		}
		for (IDataEntityProperty p : t.getProperties()) {
			if (p instanceof DynamicCollectionProperty && outOfDate(((DynamicCollectionProperty) p).getItemType())) {
				return true;
			}
		}
		return false;
	}

	/** Copies the data into objects of the grown types when a type gained fields since it was made. */
	private void sync() {
		if (outOfDate(type)) {
			data = copy(data, type);
			builtSizes.clear();
			remember(type);
		}
	}

	/** Copies an object by field names into a new object of a type; a missing field stays default. */
	private DynamicObject copy(DynamicObject source, DynamicObjectType target) {
		DynamicObject copy = new DynamicObject(target);
		copy.getDataEntityState().setFromDatabase(source.getDataEntityState().getFromDatabase());
		DynamicObjectType st = source.getDynamicObjectType();
		int known = builtSizes.containsKey(st) ? builtSizes.get(st) : st.getProperties().size();
		for (int i = 0; i < known && i < st.getProperties().size(); i++) {
			DynamicProperty sp = (DynamicProperty) st.getProperties().get(i);
			DynamicProperty tp = target.getProperty(sp.getName());
			if (tp == null) {
				continue;
			}
			if (sp instanceof DynamicCollectionProperty && tp instanceof DynamicCollectionProperty) {
				DynamicObjectCollection to = copy.getDynamicObjectCollection(tp.getName());
				for (DynamicObject row : source.getDynamicObjectCollection(sp.getName())) {
					to.add(copy(row, ((DynamicCollectionProperty) tp).getItemType()));
				}
			} else if (sp instanceof DynamicComplexProperty) {
				Object id = source.get(sp.getName() + "_id");
				if (tp instanceof DynamicComplexProperty && id != null && !isEmptyValue(id)) {
					copy.set(tp.getName(), source.get(sp.getName()));
				}
			} else {
				copy.set(tp.getName(), source.get(sp.getName()));
			}
		}
		return copy;
	}
}
