package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;

/**
 * Stand-in of the host's base of plug-ins that import an entity's objects from a sheet in
 * batches. Before the rows come the host gives the plug-in the entity imported and the import's
 * options (the import type chosen and the custom parameters of the form the import was started
 * from); then it hands the plug-in the rows of the sheet a batch at a time, each row read into an
 * {@link ImportBillData}. The plug-in checks and saves the rows of a batch and logs the rows it
 * could not import.
 */
public abstract class BatchImportPlugin {

	private String billFormId;
	private final Map<String, Object> option = new LinkedHashMap<>();

	/** Called by the host before the first batch. */
	public void init(String billFormId, Map<String, Object> option) {
		this.billFormId = billFormId;
		this.option.clear();
		if (option != null) {
			this.option.putAll(option);
		}
	}

	/** The entity imported. */
	public String getBillFormId() {
		return billFormId;
	}

	/** The import's options: the import type and the custom parameters of the starting form. */
	public Map<String, Object> getOption() {
		return option;
	}

	/**
	 * Checks and saves one batch of rows; the messages of the rows not imported go to the logger
	 * under their row. Returns how many rows were imported.
	 */
	public abstract int save(List<ImportBillData> rows, ImportLogger logger);
}
