package kd.bos.olap.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kotlin.Pair;

/**
 * Stand-in of the host's cell set: cube cells in memory, one row per combination of members of its
 * dimensions, one value per measure. A cell set comes from a select
 * ({@code OlapCommand.executeCellSet}) or is built empty; {@link #set} changes rows in memory and
 * {@link #Save} writes the changed rows through a writer (a null value deletes the cell's measure).
 */
public class CellSet {

	private final String[] dimensions;
	private final String[] measures;
	private final Map<String, Integer> measureIndex = new HashMap<>();
	private final Map<MembersKey, Object[]> rows = new LinkedHashMap<>();
	private final Set<MembersKey> changed = new LinkedHashSet<>();

	public CellSet(String[] dimensions, String[] measures) {
		this.dimensions = dimensions.clone();
		this.measures = measures.clone();
		for (int i = 0; i < measures.length; i++) {
			measureIndex.put(measures[i], i);
		}
	}

	/** Adds a row read from the cube (not a change). */
	public void load(MembersKey key, Object[] values) {
		rows.put(key, values.clone());
	}

	/** The value of a measure of the row with these members (in dimension order), or null. */
	public Object get(String[] keys, String measure) {
		Object[] row = rows.get(key(keys));
		return row == null ? null : row[index(measure)];
	}

	/** Sets a measure of a row (added when absent); null clears it when saved. */
	public void set(String[] keys, String measure, Object value) {
		MembersKey key = key(keys);
		Object[] row = rows.get(key);
		if (row == null) {
			row = new Object[measures.length];
			rows.put(key, row);
		}
		row[index(measure)] = value;
		changed.add(key);
	}

	/** The number of rows holding a value. */
	public int getCount() {
		int n = 0;
		for (Object[] row : rows.values()) {
			if (hasValue(row)) {
				n++;
			}
		}
		return n;
	}

	/** The rows holding a value of the measure, as (members, value), in row order. */
	public Iterator<Pair<MembersKey, Object>> getMetricEntries(String measure) {
		int m = index(measure);
		List<Pair<MembersKey, Object>> entries = new ArrayList<>();
		for (Map.Entry<MembersKey, Object[]> e : rows.entrySet()) {
			if (e.getValue()[m] != null) {
				entries.add(new Pair<>(e.getKey(), e.getValue()[m]));
			}
		}
		return entries.iterator();
	}

	/**
	 * Writes the rows changed since they were read through the writer, laid out as its save command
	 * asks (its measures, then its dimensions by name; its fixed dimensions are added by the writer),
	 * then flushes it.
	 */
	public void Save(OlapDataWriter writer) {
		SaveCommandInfo info = writer.getCommandInfo();
		String[] outMeasures = info.getMeasures();
		String[] outDims = info.getDimensions();
		int[] dimPos = new int[outDims.length];
		List<String> dimList = Arrays.asList(dimensions);
		for (int i = 0; i < outDims.length; i++) {
			dimPos[i] = dimList.indexOf(outDims[i]);
			if (dimPos[i] < 0) {
				throw new IllegalArgumentException("cell set has no dimension " + outDims[i] + "; it has " + dimList);
			}
		}
		for (MembersKey key : changed) {
			Object[] row = rows.get(key);
			Object[] out = new Object[outMeasures.length + outDims.length];
			for (int i = 0; i < outMeasures.length; i++) {
				Integer m = measureIndex.get(outMeasures[i]);
				out[i] = m == null ? null : row[m];
			}
			for (int i = 0; i < outDims.length; i++) {
				out[outMeasures.length + i] = key.getKey(dimPos[i]);
			}
			writer.setValues(out);
		}
		writer.flush();
		changed.clear();
	}

	private MembersKey key(String[] keys) {
		if (keys.length != dimensions.length) {
			throw new IllegalArgumentException("cell set keys " + Arrays.toString(keys) + " do not match its dimensions "
					+ Arrays.toString(dimensions));
		}
		return new MembersKey(keys.clone());
	}

	private int index(String measure) {
		Integer i = measureIndex.get(measure);
		if (i == null) {
			throw new IllegalArgumentException("cell set has no measure " + measure + "; it has " + Arrays.toString(measures));
		}
		return i;
	}

	private static boolean hasValue(Object[] row) {
		for (Object v : row) {
			if (v != null) {
				return true;
			}
		}
		return false;
	}

	/** One line a row holding a value: its members, then its values by measure. */
	@Override
	public String toString() {
		StringJoiner sj = new StringJoiner(System.lineSeparator());
		for (Map.Entry<MembersKey, Object[]> e : rows.entrySet()) {
			if (!hasValue(e.getValue())) {
				continue;
			}
			StringJoiner values = new StringJoiner(",");
			for (int i = 0; i < measures.length; i++) {
				values.add(measures[i] + "=" + e.getValue()[i]);
			}
			sj.add(e.getKey() + " " + values);
		}
		return sj.toString();
	}
}
