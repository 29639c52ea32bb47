package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the host's interface of plug-ins that import an entity's objects from a sheet one
 * row at a time. For each row the host calls beforeImportData (the row's data with the references
 * as objects of their keys, e.g. {"number": "M01"}; the import's options, with "importtype": new,
 * override or overridenew); when it passes, importData, which returns the ids of the objects it
 * saved. The messages a call adds to the log list are the row's; a row that saved nothing failed.
 * When every row is done the host calls afterImportData with the ids of all rows.
 */
public interface IImportPlugin {

	/** Checks a row before it is imported; false keeps it out (with the messages logged). */
	default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
		return true;
	}

	/** Imports a row; the ids of the objects saved (none when the row failed). */
	default List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
		return new ArrayList<>();
	}

	/** Called once after the last row, with the ids saved. */
	default void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
	}
}
