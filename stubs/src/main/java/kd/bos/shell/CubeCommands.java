package kd.bos.shell;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringJoiner;

import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.engine.Cube;

/**
 * Stand-in of the host's cube console: the shell's cube actions on kd.bos.olap's in-memory cube of
 * a model.
 * <pre>
 * cube MODEL                              print the model's cells holding a value, one a line:
 *                                         Dim:Member,Dim:Member | MEASURE=value
 * cube MODEL set Dim:Mem,Dim:Mem=VALUE    write one cell's FMONEY: a number, "text", or nothing
 *                                         (or null) to clear it
 * </pre>
 * Dimensions are written as the cube keeps them (dimension numbers); a cell is keyed by exactly the
 * dimensions given.
 */
public final class CubeCommands {

	private CubeCommands() {
	}

	public static void register(Shell shell) {
		shell.addCommand("cube", CubeCommands::cube);
	}

	private static void cube(Shell shell, String args) {
		String[] parts = args.trim().split("\\s+", 3);
		if (parts[0].isEmpty()) {
			throw new IllegalArgumentException("usage: cube MODEL [set Dim:Mem,Dim:Mem=VALUE]");
		}
		String model = parts[0];
		if (parts.length == 1) {
			print(shell, model);
		} else if ("set".equals(parts[1]) && parts.length == 3) {
			set(shell, model, parts[2]);
		} else {
			throw new IllegalArgumentException("usage: cube MODEL [set Dim:Mem,Dim:Mem=VALUE]");
		}
	}

	private static void print(Shell shell, String model) {
		Cube cube = Cube.find(model);
		List<Map.Entry<SortedMap<String, String>, Map<String, Object>>> cells = cube == null ? new ArrayList<>() : cube.cells();
		for (Map.Entry<SortedMap<String, String>, Map<String, Object>> cell : cells) {
			StringJoiner members = new StringJoiner(",");
			for (Map.Entry<String, String> m : cell.getKey().entrySet()) {
				members.add(m.getKey() + ":" + m.getValue());
			}
			StringJoiner values = new StringJoiner(",");
			for (Map.Entry<String, Object> v : cell.getValue().entrySet()) {
				Object value = v.getValue();
				values.add(v.getKey() + "=" + (value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value));
			}
			shell.out().println(members + " | " + values);
		}
		shell.out().println("(" + cells.size() + " cells)");
	}

	private static void set(Shell shell, String model, String spec) {
		int eq = spec.indexOf('=');
		if (eq < 0) {
			throw new IllegalArgumentException("cube set needs Dim:Mem,...=VALUE, not " + spec);
		}
		List<String> dims = new ArrayList<>();
		List<String> members = new ArrayList<>();
		for (String pair : spec.substring(0, eq).split(",")) {
			int colon = pair.indexOf(':');
			if (colon <= 0 || colon == pair.trim().length() - 1) {
				throw new IllegalArgumentException("cube set: " + pair + " is not Dim:Member");
			}
			dims.add(pair.substring(0, colon).trim());
			members.add(pair.substring(colon + 1).trim());
		}
		String text = spec.substring(eq + 1).trim();
		Object value;
		if (text.isEmpty() || "null".equals(text)) {
			value = null;
		} else if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
			value = text.substring(1, text.length() - 1);
		} else {
			value = new BigDecimal(text);
		}
		SaveCommandInfo info = new SaveCommandInfo();
		info.setDimensions(dims.toArray(new String[0]));
		info.setMeasures(Cube.DEFAULT_MEASURE);
		OlapConnection connection = new OlapConnection("Initial Catalog=" + model);
		connection.Open();
		try (OlapDataWriter writer = new OlapCommand(connection, info).CreateWriter()) {
			Object[] row = new Object[members.size() + 1];
			row[0] = value;
			for (int i = 0; i < members.size(); i++) {
				row[i + 1] = members.get(i);
			}
			writer.setValues(row);
		} finally {
			connection.Close();
		}
		shell.out().println(value == null ? "cleared" : "set");
	}
}
