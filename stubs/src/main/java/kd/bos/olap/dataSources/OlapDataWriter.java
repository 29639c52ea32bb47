package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.engine.Cube;

/**
 * Stand-in of the host's cube writer of a save command. {@link #setValues} takes one row laid out
 * as the command says (measure values, then one member per dimension); the command's fixed
 * dimensions are added to it. Rows are written to the cube by {@link #flush()} and on
 * {@link #close()}. A null measure value deletes that measure of the cell, any other value is
 * stored (numbers as decimals).
 */
public class OlapDataWriter implements AutoCloseable {

	private final Cube cube;
	private final SaveCommandInfo info;
	private final List<Object[]> pending = new ArrayList<>();

	public OlapDataWriter(Cube cube, SaveCommandInfo info) {
		this.cube = cube;
		this.info = info;
	}

	public SaveCommandInfo getCommandInfo() {
		return info;
	}

	public void setValues(Object[] values) {
		int expected = info.getMeasures().length + info.getDimensions().length;
		if (values.length != expected) {
			throw new IllegalArgumentException("a row of " + info + " has " + expected + " values, not " + values.length
					+ ": " + Arrays.toString(values));
		}
		pending.add(values.clone());
	}

	public void flush() {
		String[] measures = info.getMeasures();
		String[] dims = info.getDimensions();
		List<Map<String, String>> keys = new ArrayList<>(pending.size());
		List<Object[]> values = new ArrayList<>(pending.size());
		for (Object[] row : pending) {
			Map<String, String> key = new LinkedHashMap<>();
			for (int i = 0; i < dims.length; i++) {
				Object member = row[measures.length + i];
				if (member == null) {
					throw new IllegalArgumentException("no member of dimension " + dims[i] + " in row " + Arrays.toString(row));
				}
				key.put(dims[i], member.toString());
			}
			for (String[] fixed : info.getFixedDimensions()) {
				key.put(fixed[0], fixed[1]);
			}
			keys.add(key);
			values.add(Arrays.copyOf(row, measures.length));
		}
		pending.clear();
		cube.write(measures, keys, values);
	}

	@Override
	public void close() {
		flush();
	}
}
