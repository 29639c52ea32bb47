package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the host's data entity state: whether the object was read from the database, whether
 * it changed since, and the paging of its entries on a form.
 */
public class DataEntityState {

	private boolean fromDatabase;
	private boolean changed;
	private final Map<String, int[]> entryPaging = new HashMap<>();

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
		if (fromDatabase) {
			changed = false;
		}
	}

	public boolean isChanged() {
		return changed;
	}

	void markChanged() {
		changed = true;
	}

	private int[] paging(String entry) {
		return entryPaging.computeIfAbsent(entry, k -> new int[3]);
	}

	public void setEntryRowCount(String entry, int count) {
		paging(entry)[0] = count;
	}

	public void setEntryPageSize(String entry, int size) {
		paging(entry)[1] = size;
	}

	public void setEntryStartRowIndex(String entry, int start) {
		paging(entry)[2] = start;
	}
}
