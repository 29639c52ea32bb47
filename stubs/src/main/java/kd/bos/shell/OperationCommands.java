package kd.bos.shell;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicRefIdProperty;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Stand-in of the host's lists and forms as callers of operations: the shell's action that runs an
 * operation through OperationServiceHelper, as a list or a form would, and prints its result.
 * <pre>
 * op ENTITY OPERATION [--OPTION=VALUE]... ID... [FIELD=VALUE]...
 * op ENTITY OPERATION [--OPTION=VALUE]... new FIELD=VALUE...
 * </pre>
 * IDs name stored objects of ENTITY; {@code new} makes one new object. {@code --OPTION=VALUE} sets an
 * option of the operation (OperateOption). {@code FIELD=VALUE} sets a field of the new object, or of
 * every loaded object before the operation; {@code ENTRY[N].FIELD=VALUE} sets a field of row N
 * (from 1) of an entry, adding rows as needed. A value may be a "quoted string"; {@code null} is no
 * value; a reference takes the id of the referenced object. The action prints
 * <pre>
 * result: success=BOOLEAN bills=N succeeded=[IDS]
 * message: TEXT                                 when the result has one
 * error: [LEVEL] pk=ID (SOURCE) TEXT             one line for each message of the result
 * rows of ENTITY:                               then the stored rows of the objects operated on
 * FIELD | FIELD ...                             (a missing row, e.g. after a delete, as "ID: no row"),
 * VALUE | VALUE ...                             each followed by its entry rows, indented
 * </pre>
 */
public final class OperationCommands {

	private static final Pattern ENTRY_FIELD = Pattern.compile("(\\w+)\\[(\\d+)]\\.(\\w+)");

	private OperationCommands() {
	}

	public static void register(Shell shell) {
		shell.addCommand("op", OperationCommands::op);
	}

	private static void op(Shell shell, String args) {
		List<String> words = words(args);
		if (words.size() < 3) {
			throw new IllegalArgumentException("usage: op ENTITY OPERATION [--OPTION=VALUE]... (ID...|new) [FIELD=VALUE]...");
		}
		String entity = words.get(0);
		String operation = words.get(1);
		OperateOption option = OperateOption.create();
		List<Object> ids = new ArrayList<>();
		List<String[]> fields = new ArrayList<>();
		boolean isNew = false;
		for (String w : words.subList(2, words.size())) {
			int eq = w.indexOf('=');
			if (w.startsWith("--") && eq > 2) {
				option.setVariableValue(w.substring(2, eq), text(w.substring(eq + 1)));
			} else if (eq > 0 && !w.startsWith("\"")) {
				fields.add(new String[]{w.substring(0, eq), w.substring(eq + 1)});
			} else if ("new".equals(w)) {
				isNew = true;
			} else {
				ids.add(w.matches("-?\\d+") ? (Object) Long.valueOf(w) : text(w));
			}
		}
		if (isNew == !ids.isEmpty()) {
			throw new IllegalArgumentException("name either ids or new");
		}
		OperationResult result;
		List<DynamicObject> objects = new ArrayList<>();
		if (isNew || !fields.isEmpty()) {
			if (isNew) {
				objects.add(EntityStore.newObject(entity));
			} else {
				for (Object id : ids) {
					DynamicObject o = EntityStore.loadSingle(entity, id);
					if (o == null) {
						throw new IllegalArgumentException(entity + " " + id + " does not exist");
					}
					objects.add(o);
				}
			}
			for (DynamicObject o : objects) {
				for (String[] f : fields) {
					set(o, f[0], f[1]);
				}
			}
			result = OperationServiceHelper.executeOperate(operation, entity, objects.toArray(new DynamicObject[0]), option);
		} else {
			result = OperationServiceHelper.executeOperate(operation, entity, ids.toArray(), option);
		}
		print(shell, entity, result, isNew ? pks(objects) : ids);
	}

	/** Splits at blanks outside "quoted strings" (a quote may start inside a word: name="a b"). */
	private static List<String> words(String text) {
		List<String> out = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted && c == '\\' && i + 1 < text.length()) {
				cur.append(c).append(text.charAt(++i));
				continue;
			}
			if (c == '"') {
				quoted = !quoted;
			}
			if (!quoted && Character.isWhitespace(c)) {
				if (cur.length() > 0) {
					out.add(cur.toString());
					cur.setLength(0);
				}
			} else {
				cur.append(c);
			}
		}
		if (cur.length() > 0) {
			out.add(cur.toString());
		}
		return out;
	}

	private static List<Object> pks(List<DynamicObject> objects) {
		List<Object> out = new ArrayList<>();
		for (DynamicObject o : objects) {
			Object pk = o.getPkValue();
			if (pk != null && !(pk instanceof Number && ((Number) pk).longValue() == 0L)) {
				out.add(pk);
			}
		}
		return out;
	}

	private static String text(String v) {
		return v.startsWith("\"") ? (String) JSON.parse(v) : v;
	}

	private static void set(DynamicObject o, String path, String value) {
		Matcher m = ENTRY_FIELD.matcher(path);
		if (m.matches()) {
			DynamicObjectCollection rows = o.getDynamicObjectCollection(m.group(1));
			int n = Integer.parseInt(m.group(2));
			while (rows.size() < n) {
				rows.addNew();
			}
			set(rows.get(n - 1), m.group(3), value);
			return;
		}
		DynamicProperty p = o.getDynamicObjectType().getProperty(path);
		if (p == null) {
			throw new IllegalArgumentException("no field " + path + " in " + o.getDynamicObjectType().getName());
		}
		Object v = "null".equals(value) ? null : text(value);
		if (p instanceof DynamicComplexProperty && v != null && v.toString().matches("-?\\d+")) {
			v = Long.valueOf(v.toString());
		}
		o.set(path, v);
	}

	private static void print(Shell shell, String entity, OperationResult result, List<Object> ids) {
		shell.out().println("result: success=" + result.isSuccess() + " bills=" + result.getBillCount() + " succeeded="
				+ result.getSuccessPkIds());
		if (result.getMessage() != null) {
			shell.out().println("message: " + result.getMessage());
		}
		for (OperateErrorInfo e : result.getAllErrorInfo()) {
			shell.out().println("error: " + e);
		}
		DynamicObjectType type = EntityStore.type(entity);
		shell.out().println("rows of " + entity + ":");
		shell.out().println(header(type));
		for (Object id : ids) {
			DynamicObject o = EntityStore.loadSingle(entity, id);
			if (o == null) {
				shell.out().println(id + ": no row");
				continue;
			}
			shell.out().println(line(o));
			for (IDataEntityProperty p : type.getProperties()) {
				if (p instanceof DynamicCollectionProperty) {
					DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
					if (!rows.isEmpty()) {
						shell.out().println("  " + p.getName() + ": " + header(((DynamicCollectionProperty) p).getItemType()));
						for (DynamicObject row : rows) {
							shell.out().println("  " + line(row));
						}
					}
				}
			}
		}
	}

	private static String header(DynamicObjectType type) {
		StringBuilder sb = new StringBuilder();
		for (IDataEntityProperty p : type.getProperties()) {
			if (!(p instanceof DynamicCollectionProperty || p instanceof DynamicRefIdProperty)) {
				sb.append(sb.length() == 0 ? "" : " | ").append(p.getName());
			}
		}
		return sb.toString();
	}

	private static String line(DynamicObject o) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
			if (p instanceof DynamicCollectionProperty || p instanceof DynamicRefIdProperty) {
				continue;
			}
			Object v = p instanceof DynamicComplexProperty ? o.get(p.getName() + "_id") : o.get(p.getName());
			if (v instanceof ILocaleString) {
				v = ((ILocaleString) v).getLocaleValue();
			} else if (v instanceof BigDecimal) {
				v = ((BigDecimal) v).stripTrailingZeros().toPlainString();
			} else if (v instanceof Date) {
				v = new java.sql.Timestamp(((Date) v).getTime());
			}
			sb.append(first ? "" : " | ").append(v);
			first = false;
		}
		return sb.toString();
	}
}
