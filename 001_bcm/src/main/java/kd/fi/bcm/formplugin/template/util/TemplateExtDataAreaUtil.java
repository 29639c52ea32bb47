package kd.fi.bcm.formplugin.template.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * The extension areas with extended columns of a sheet as the client shows them. The head row of
 * such an area (its first row) holds one cell per column, whose user object "number" names the
 * extension field (a member of the model's extension dimension, bcm_structofextend) the column
 * shows. Marked, each head cell gets a tag at its top-right corner (position 1) and, on a template,
 * shows the name of its field; cleared, the tags go and the head cells show again their own
 * formula and value of the sheet.
 */
public final class TemplateExtDataAreaUtil {

	private TemplateExtDataAreaUtil() {
	}

	/**
	 * The updates that mark (or clear) the areas: the formulas (maps r, c, f), the values (maps r,
	 * c, v) and the tags (maps r, c, st, pos) to send to the client; null when none of the areas
	 * extends columns.
	 */
	public static Tuple<List<Map<String, Object>>, List<Map<String, Object>>, List<Map<String, Object>>> markExtDataAreaCells(
			Set<PositionInfo> positionInfos, SpreadManager sm, boolean mark, long modelId, boolean isFromTemplate) {
		List<Map<String, Object>> formulas = new ArrayList<>();
		List<Map<String, Object>> values = new ArrayList<>();
		List<Map<String, Object>> tags = new ArrayList<>();
		Sheet sheet = sm.getBook().getSheet(0);
		Map<String, String> fieldNames = null;
		boolean any = false;
		for (PositionInfo pif : positionInfos) {
			// Areas without extension info, or ones that extend only rows, are skipped and do not
			// count against the null result.
			if (pif.getExtendInfo() == null || !pif.getExtendInfo().isColChange()) {
				continue;
			}
			any = true;
			String[] range = pif.getAreaRange().split(":");
			Point start = ExcelUtils.pos2Point(range[0]);
			Point end = ExcelUtils.pos2Point(range[1]);
			// Only the head row (start.y) is touched, in every column from start.x to end.x
			// inclusive.
			for (int c = start.x; c <= end.x; c++) {
				Cell head = sheet.getCell(start.y, c);
				// The tag goes out on both mark and clear. Its st is the mark flag itself, so
				// clearing sends st false.
				Map<String, Object> tag = TemplateSeqUtil.cellMap(start.y, c, "st", mark);
				tag.put("pos", Lists.newArrayList(1));
				tags.add(tag);
				// Clearing restores the head cell from the sheet: its formula when it has one, and
				// always its value, null included.
				if (!mark) {
					if (head.hasFormula()) {
						formulas.add(TemplateSeqUtil.cellMap(start.y, c, "f", head.getFormula()));
					}
					values.add(TemplateSeqUtil.cellMap(start.y, c, "v", head.getValue()));
					continue;
				}
				Object field = head.getUserObject("number");
				// Outside a template, or for a head cell without a field, marking sends only the
				// tag, not a value.
				if (isFromTemplate && field != null) {
					// The field names are queried at most once per call, and only when a template
					// head cell names a field.
					if (fieldNames == null) {
						fieldNames = loadFieldNames(modelId);
					}
					String name = fieldNames.get(field.toString());
					// A number with no field in the model shows as the number itself.
					values.add(TemplateSeqUtil.cellMap(start.y, c, "v", name == null ? field.toString() : name));
				}
			}
		}
		return any ? Tuple.create(formulas, values, tags) : null;
	}

	/** The names of the model's extension fields by number. */
	private static Map<String, String> loadFieldNames(long modelId) {
		Map<String, String> names = new HashMap<>();
		for (DynamicObject field : QueryServiceHelper.query("bcm_structofextend", "number,name",
				new QFilter[] { new QFilter("model", "=", modelId) })) {
			// For a duplicate number, the name of the last row queried is kept.
			names.put(field.getString("number"), field.getString("name"));
		}
		return names;
	}
}
