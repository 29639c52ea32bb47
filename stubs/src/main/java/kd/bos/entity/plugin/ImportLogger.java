package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in of the host's log of an import from a sheet: the messages of the rows that could not be
 * imported, by their row in the sheet, which the host shows the user when the import ends.
 */
public class ImportLogger {

	/** One message of the import log. */
	public static class ImportLog {

		private final String message;

		public ImportLog(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		@Override
		public String toString() {
			return message;
		}
	}

	private final Map<Integer, List<ImportLog>> logs = new TreeMap<>();

	/** Logs a message of a row of the sheet (the row a failed object was read from). */
	public synchronized ImportLogger log(int rowIndex, String message) {
		logs.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(new ImportLog(message));
		return this;
	}

	/** The messages by row, in row order. */
	public synchronized Map<Integer, List<ImportLog>> getLogs() {
		return new TreeMap<>(logs);
	}

	/** How many rows have messages. */
	public synchronized int getFailedCount() {
		return logs.size();
	}
}
