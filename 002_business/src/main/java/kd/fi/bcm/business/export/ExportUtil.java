package kd.fi.bcm.business.export;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.web.actions.export.ExportWriterFormat;

/**
 * Exports objects of an entity to a sheet by an import/export template (bos_importtemplate): one
 * column a template field (a field key, or a path through references such as source.number), one
 * row an object. The sheet is written as UTF-8 text in CSV form, the form a sheet is imported from
 * (a header line of field keys, then a line an object), so an exported sheet can be imported
 * again; its name takes the .csv extension.
 */
public class ExportUtil {

	private ExportUtil() {
	}

	/**
	 * Writes the objects by the template into a file of the file service and returns its URL. The
	 * writer callback gets the sheet's layout ({@link ExportWriterFormat}) before the rows are
	 * written and may drop columns from it.
	 */
	public static String export(DynamicObject[] objects, Object templateId, String appId, String entityNumber,
			String fileName, Consumer<Object> writer) {
		// A template id that finds no template ends the export before anything is uploaded.
		DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "bos_importtemplate");
		if (template == null) {
			throw new IllegalArgumentException("no export template " + templateId + " of " + entityNumber);
		}
		ExportWriterFormat format = new ExportWriterFormat();
		for (DynamicObject column : template.getDynamicObjectCollection("entryentity")) {
			format.fields.add(column.getString("fieldkey"));
			format.properties.put(column.getString("fieldkey"), column.getString("fieldname"));
		}
		if (writer != null) {
			// The callback runs before the header is written, so a column it drops is left out of
			// the header and of every row.
			writer.accept(format);
		}
		StringBuilder sheet = new StringBuilder();
		// The header holds the field keys, not the captions put into properties.
		sheet.append(line(new ArrayList<>(format.fields))).append('\n');
		for (DynamicObject object : objects) {
			List<String> cells = new ArrayList<>(format.fields.size());
			for (String field : format.fields) {
				cells.add(text(object.get(field)));
			}
			sheet.append(line(cells)).append('\n');
		}
		// Only the last extension is dropped, e.g. "a.b.xlsx" gives "a.b"; a name without a dot is
		// kept whole, then ".csv" is added.
		String name = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
		// The System.nanoTime() segment keeps two exports of the same name and entity in different
		// paths.
		String path = "/export/" + (appId == null ? "" : appId + "/") + entityNumber + "/" + System.nanoTime() + "/" + name + ".csv";
		return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name + ".csv", path,
				new ByteArrayInputStream(sheet.toString().getBytes(StandardCharsets.UTF_8))));
	}

	private static String text(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) value).getPkValue());
		}
		if (value instanceof BigDecimal) {
			// Trailing zeros are removed, e.g. 1.500 gives "1.5"; a whole number such as 1000
			// strips to 1E+3 (scale -3), so scale 0 is set again to write "1000".
			BigDecimal d = ((BigDecimal) value).stripTrailingZeros();
			return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
		}
		if (value instanceof ILocaleString) {
			return String.valueOf(((ILocaleString) value).getLocaleValue());
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? "1" : "0";
		}
		return value.toString().trim();
	}

	private static String line(List<String> cells) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cells.size(); i++) {
			String c = cells.get(i);
			if (i > 0) {
				sb.append(',');
			}
			// Cells holding a comma, quote or newline are quoted and their quotes doubled: a"b
			// becomes "a""b".
			if (c.contains(",") || c.contains("\"") || c.contains("\n")) {
				sb.append('"').append(c.replace("\"", "\"\"")).append('"');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
