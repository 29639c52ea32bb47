package kd.bos.olap.common;

import java.util.Arrays;

/**
 * Stand-in of the host's member key of a cell set row: one member number per dimension of the cell
 * set, in the order of its dimensions. Keys are values: equal when their members are.
 */
public final class MembersKey implements Comparable<MembersKey> {

	private final String[] keys;

	public MembersKey(String[] keys) {
		this.keys = keys;
	}

	public int getCount() {
		return keys.length;
	}

	/** The member of the dimension at {@code index}. */
	public Object get(int index) {
		return keys[index];
	}

	/** The member number of the dimension at {@code index}. */
	public String getKey(int index) {
		return keys[index];
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MembersKey && Arrays.equals(keys, ((MembersKey) obj).keys);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(keys);
	}

	@Override
	public int compareTo(MembersKey o) {
		int n = Math.min(keys.length, o.keys.length);
		for (int i = 0; i < n; i++) {
			int c = compare(keys[i], o.keys[i]);
			if (c != 0) {
				return c;
			}
		}
		return Integer.compare(keys.length, o.keys.length);
	}

	private static int compare(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		return a.compareTo(b);
	}

	@Override
	public String toString() {
		return Arrays.toString(keys);
	}
}
