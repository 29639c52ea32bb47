package kd.bos.shell;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.impl.EntityStore;

/**
 * Stand-in of the host's import of an entity's objects from a sheet: the shell's action that reads
 * a sheet file and runs an import plug-in on its rows as the host does.
 * <pre>
 * import ENTITY PLUGINCLASS FILE [KEY=VALUE ...]
 * </pre>
 * FILE (relative to the script) is a plain sheet: UTF-8 text in CSV form. Its first line holds the
 * field keys of the columns; every further line is one object. Cells are separated by commas; a
 * cell in double quotes may hold commas, line breaks and doubled quotes (""), as a sheet cell
 * with several lines does. A key "FIELD.PROP" (e.g. {@code parent.number}) names a property of a
 * referenced object: the row's data gets an object under FIELD holding PROP. A cell of a field of
 * ENTITY that is a flag becomes true/false (1, true, yes, y: true), of a whole-number field a
 * number, of a decimal field a decimal; a cell of an entry (a JSON array of row objects, their
 * references as objects: [{"account":{"number":"1001"}}]) the list of its rows; every other cell,
 * dates included, keeps its text as written. Empty cells are left out of the row's data; empty lines are skipped.
 * <p>
 * KEY=VALUE pairs are the import's options (values as in {@code open}): the import type and the
 * custom parameters of the form the import is started from. PLUGINCLASS extends the host's
 * {@link BatchImportPlugin}: it gets ENTITY and the options, then the rows in batches of
 * {@value #BATCH_SIZE}, each row numbered from 1 (the first line after the header); or it
 * implements the host's {@link IImportPlugin}, which gets the rows one at a time. The action
 * runs as one request of the user (a thread of its own) and prints
 * <pre>
 * import ENTITY: N rows, M imported, K failed
 * row R: MESSAGE            one line for each message the plug-in logged, in row order
 * </pre>
 */
public final class ImportCommands {

	/** How many rows the host hands the plug-in at a time. */
	public static final int BATCH_SIZE = 500;

	private ImportCommands() {
	}

	/** Adds the import action to a shell. */
	public static void register(Shell shell) {
		shell.addCommand("import", ImportCommands::importSheet);
	}

	private static void importSheet(Shell shell, String args) throws Exception {
		List<String> t = Shell.tokens(args);
		if (t.size() < 3) {
			throw new IllegalArgumentException("usage: import ENTITY PLUGINCLASS FILE [KEY=VALUE ...]");
		}
		String entity = t.get(0);
		Object p = Class.forName(t.get(1)).getDeclaredConstructor().newInstance();
		if (!(p instanceof BatchImportPlugin) && !(p instanceof IImportPlugin)) {
			throw new IllegalArgumentException(t.get(1) + " is not an import plug-in");
		}
		Map<String, Object> option = new LinkedHashMap<>();
		for (String kv : t.subList(3, t.size())) {
			int eq = kv.indexOf('=');
			if (eq <= 0) {
				throw new IllegalArgumentException("not KEY=VALUE: " + kv);
			}
			option.put(kv.substring(0, eq), FormCommands.value(kv.substring(eq + 1)));
		}
		String text = new String(Files.readAllBytes(shell.resolve(t.get(2))), StandardCharsets.UTF_8);
		List<ImportBillData> rows = readSheet(EntityStore.type(entity), text);

		ImportLogger logger = new ImportLogger();
		int[] imported = new int[1];
		Throwable[] failure = new Throwable[1];
		Thread request = new Thread(() -> {
			try {
				if (p instanceof IImportPlugin) {
					imported[0] = importRows((IImportPlugin) p, rows, option, logger);
					return;
				}
				BatchImportPlugin plugin = (BatchImportPlugin) p;
				plugin.init(entity, option);
				for (int from = 0; from < rows.size(); from += BATCH_SIZE) {
					imported[0] += plugin.save(new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + BATCH_SIZE))), logger);
				}
			} catch (Throwable e) {
				failure[0] = e;
			}
		}, "request");
		request.start();
		request.join();
		if (failure[0] instanceof Exception) {
			throw (Exception) failure[0];
		}
		if (failure[0] != null) {
			throw new IllegalStateException(failure[0].toString(), failure[0]);
		}
		print(shell.out(), entity, rows.size(), imported[0], logger);
	}

	/**
	 * Imports the rows one at a time through a row plug-in: beforeImportData, then importData when
	 * it passed; a row whose calls saved no object failed and logs the messages of its calls (a
	 * failure without a message logs that nothing was saved). Then afterImportData with every id.
	 */
	private static int importRows(IImportPlugin plugin, List<ImportBillData> rows, Map<String, Object> option,
			ImportLogger logger) {
		List<Object> allIds = new ArrayList<>();
		List<ImportLogger.ImportLog> allLogs = new ArrayList<>();
		int imported = 0;
		for (ImportBillData row : rows) {
			List<ImportLogger.ImportLog> logs = new ArrayList<>();
			List<Object> ids = null;
			if (plugin.beforeImportData(row.getData(), option, logs)) {
				ids = plugin.importData(row.getData(), option, logs);
			}
			if (ids != null && !ids.isEmpty()) {
				allIds.addAll(ids);
				imported++;
			} else if (logs.isEmpty()) {
				logs.add(new ImportLogger.ImportLog("no object saved"));
			}
			for (ImportLogger.ImportLog log : logs) {
				logger.log(row.getStartIndex(), log.getMessage());
			}
			allLogs.addAll(logs);
		}
		plugin.afterImportData(allIds, allLogs);
		return imported;
	}

	private static void print(PrintStream out, String entity, int total, int imported, ImportLogger logger) {
		out.println("import " + entity + ": " + total + " rows, " + imported + " imported, "
				+ logger.getFailedCount() + " failed");
		for (Map.Entry<Integer, List<ImportLogger.ImportLog>> e : logger.getLogs().entrySet()) {
			for (ImportLogger.ImportLog log : e.getValue()) {
				out.println("row " + e.getKey() + ": " + log.getMessage());
			}
		}
	}

	// ---------------------------------------------------------------- the sheet

	/** The objects of a sheet's text: one per line after the header. */
	static List<ImportBillData> readSheet(MainEntityType type, String text) {
		List<List<String>> lines = parseCsv(text);
		List<ImportBillData> rows = new ArrayList<>();
		if (lines.isEmpty()) {
			return rows;
		}
		List<String> keys = lines.get(0);
		for (int i = 1; i < lines.size(); i++) {
			List<String> cells = lines.get(i);
			JSONObject data = new JSONObject(true);
			for (int c = 0; c < keys.size() && c < cells.size(); c++) {
				String key = keys.get(c).trim();
				String cell = cells.get(c);
				if (key.isEmpty() || cell.trim().isEmpty()) {
					continue;
				}
				int dot = key.indexOf('.');
				if (dot > 0) {
					JSONObject ref = data.getJSONObject(key.substring(0, dot));
					if (ref == null) {
						ref = new JSONObject(true);
						data.put(key.substring(0, dot), ref);
					}
					ref.put(key.substring(dot + 1), cell.trim());
				} else {
					data.put(key, cellValue(type.getProperty(key), cell));
				}
			}
			rows.add(new ImportBillData(data, i));
		}
		return rows;
	}

	/** A cell's value by the type of the entity's field of its column. */
	private static Object cellValue(IDataEntityProperty p, String cell) {
		String v = cell.trim();
		if (p instanceof DynamicCollectionProperty && v.startsWith("[")) {
			return com.alibaba.fastjson.JSON.parseArray(v);
		}
		if (!(p instanceof DynamicSimpleProperty) || p instanceof DynamicComplexProperty
				|| p instanceof DynamicCollectionProperty) {
			return cell;
		}
		Class<?> t = ((DynamicSimpleProperty) p).getPropertyType();
		if (t == Boolean.class || t == boolean.class) {
			return "1".equals(v) || "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v) || "y".equalsIgnoreCase(v);
		}
		if (t == Integer.class || t == int.class) {
			return Integer.valueOf(v);
		}
		if (t == Long.class || t == long.class) {
			return Long.valueOf(v);
		}
		if (t == BigDecimal.class) {
			return new BigDecimal(v);
		}
		return cell;
	}

	/** The lines of a CSV text, each as its cells; quoted cells may span lines. */
	static List<List<String>> parseCsv(String text) {
		List<List<String>> lines = new ArrayList<>();
		List<String> cells = new ArrayList<>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		boolean any = false;
		String s = text.startsWith("\uFEFF") ? text.substring(1) : text;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < s.length() && s.charAt(i + 1) == '"') {
					cell.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else if (c != '\r') {
					cell.append(c);
				}
			} else if (c == '"') {
				quoted = true;
				any = true;
			} else if (c == ',') {
				cells.add(cell.toString());
				cell.setLength(0);
				any = true;
			} else if (c == '\r') {
				continue;
			} else if (c == '\n') {
				cells.add(cell.toString());
				if (any || cells.size() > 1 || !cells.get(0).trim().isEmpty()) {
					lines.add(cells);
				}
				cells = new ArrayList<>();
				cell.setLength(0);
				any = false;
			} else {
				cell.append(c);
				any = true;
			}
		}
		if (quoted) {
			throw new IllegalArgumentException("a quoted cell is not closed");
		}
		if (any || cell.length() > 0) {
			cells.add(cell.toString());
			lines.add(cells);
		}
		return lines;
	}
}
