package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in of the host's save command: the layout of the rows a writer takes. Each row holds the
 * values of the measures, then one member per dimension, in the order set here; the fixed
 * dimensions (dimension, member) are added to every row.
 */
public class SaveCommandInfo extends CommandInfo {

	private String[] dimensions = new String[0];
	private String[] measures = new String[0];
	private final List<String[]> fixedDimensions = new ArrayList<>();

	public void setDimensions(String[] dimensions) {
		this.dimensions = dimensions.clone();
	}

	public String[] getDimensions() {
		return dimensions.clone();
	}

	public void setMeasures(String... measures) {
		this.measures = measures.clone();
	}

	public String[] getMeasures() {
		return measures.clone();
	}

	/** A dimension with one member for every row: {dimension, member}. */
	public void addfixedDimension(String[] dimensionAndMember) {
		if (dimensionAndMember.length != 2) {
			throw new IllegalArgumentException("a fixed dimension is {dimension, member}: " + Arrays.toString(dimensionAndMember));
		}
		fixedDimensions.add(dimensionAndMember.clone());
	}

	public List<String[]> getFixedDimensions() {
		return fixedDimensions;
	}

	@Override
	public String toString() {
		StringBuilder fixed = new StringBuilder();
		for (String[] f : fixedDimensions) {
			fixed.append(' ').append(f[0]).append('@').append(f[1]);
		}
		return "save " + Arrays.toString(measures) + " " + Arrays.toString(dimensions) + fixed;
	}
}
