package kd.bos.service.operation.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Stand-in of the host's reference check before base data is deleted: a data entity that a row of
 * another entity still refers to can not be deleted. The references are the columns that the
 * schema marks {@code ref=ENTITY} (main tables, entry tables and multi-value tables alike);
 * references from the entity's own tables do not count, nor those from the entities named in the
 * option "ignorerefentityids" (comma-separated). Register it for the delete of an entity in
 * bos/operations.txt.
 */
public class BaseDataDeleteValidator extends AbstractValidator {

	@Override
	public void validate() {
		String entity = getEntityKey();
		Set<String> ignored = new HashSet<>();
		String option = getOption().getVariableValue("ignorerefentityids");
		if (option != null) {
			for (String s : option.split(",")) {
				if (!s.trim().isEmpty()) {
					ignored.add(s.trim());
				}
			}
		}
		List<String[]> refs = referencingColumns(entity);
		for (ExtendedDataEntity e : getDataEntities()) {
			Object pk = e.getDataEntity().getPkValue();
			for (String[] ref : refs) {
				if (ref[2].equals(entity) || ignored.contains(ref[2])) {
					continue;
				}
				int n = DB.query(null, "select count(1) from " + ref[0] + " where " + ref[1] + " = ?", new Object[]{pk},
						rs -> rs.next() ? rs.getInt(1) : 0);
				if (n > 0) {
					addErrorMessage(e, String.format("%s is referenced by %d row(s) of %s; it can not be deleted.",
							describe(e), n, ref[2]));
				}
			}
		}
	}

	private static String describe(ExtendedDataEntity e) {
		for (String f : new String[]{"number", "billno"}) {
			if (e.getDataEntity().getDynamicObjectType().getProperty(f) != null) {
				String v = e.getDataEntity().getString(f);
				if (v != null && !v.isEmpty()) {
					return v;
				}
			}
		}
		return String.valueOf(e.getDataEntity().getPkValue());
	}

	/** Table, column and owning entity of every column that refers to the entity. */
	private static List<String[]> referencingColumns(String entity) {
		Map<String, String> owners = new HashMap<>();
		DB.query(null, "select table_name, remarks from information_schema.tables", null, rs -> {
			while (rs.next()) {
				owners.put(rs.getString(1), owner(rs.getString(1), rs.getString(2)));
			}
			return null;
		});
		List<String[]> out = new ArrayList<>();
		DB.query(null, "select table_name, column_name, remarks from information_schema.columns where remarks like ?",
				new Object[]{"%ref=" + entity + "%"}, rs -> {
					while (rs.next()) {
						if (refersTo(rs.getString(3), entity)) {
							String table = rs.getString(1);
							out.add(new String[]{table, rs.getString(2), owners.getOrDefault(table, table)});
						}
					}
					return null;
				});
		return out;
	}

	private static boolean refersTo(String remarks, String entity) {
		return Arrays.stream(remarks.split(";")).map(String::trim).anyMatch(("ref=" + entity)::equals);
	}

	/** The entity a table belongs to: the parent of an entry or multi-value table, else t_ENTITY. */
	private static String owner(String table, String remarks) {
		if (remarks != null) {
			for (String part : remarks.split(";")) {
				String p = part.trim();
				if (p.startsWith("entry=") || p.startsWith("mul=")) {
					String path = p.substring(p.indexOf('=') + 1);
					int dot = path.indexOf('.');
					return dot > 0 ? path.substring(0, dot) : path;
				}
			}
		}
		String t = table.toLowerCase(Locale.ROOT);
		return t.startsWith("t_") ? t.substring(2) : t;
	}
}
