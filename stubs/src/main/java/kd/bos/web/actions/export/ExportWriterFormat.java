package kd.bos.web.actions.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the host's layout of an exported sheet: the field keys of its columns in order, and
 * each field's column title. A caller may drop columns from both before the rows are written.
 */
public class ExportWriterFormat {

	/** The field keys of the columns, in order. */
	public List<String> fields = new ArrayList<>();

	/** The column title of each field key. */
	public Map<String, Object> properties = new LinkedHashMap<>();
}
