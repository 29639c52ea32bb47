package kd.fi.bcm.formplugin.template.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * The sequence areas (journal-like lists) of a template's sheet as the client shows them: marked,
 * the top-left cell of each area shows the entity the area lists; cleared, that cell shows again
 * its own formula and value of the sheet.
 */
public final class TemplateSeqUtil {

	private TemplateSeqUtil() {
	}

	/**
	 * The cell updates that mark (or clear) the sequence areas: the formulas (maps r, c, f) and the
	 * values (maps r, c, v) to send to the client; null when none of the areas is a sequence area.
	 */
	public static Pair<List<Map<String, Object>>, List<Map<String, Object>>> markSeqAreaCells(
			Set<PositionInfo> positionInfos, SpreadManager sm, boolean mark) {
		List<Map<String, Object>> formulas = new ArrayList<>();
		List<Map<String, Object>> values = new ArrayList<>();
		Sheet sheet = sm.getBook().getSheet(0);
		boolean any = false;
		for (PositionInfo pif : positionInfos) {
			if (pif.getSequenceInfo() == null) {
				continue;
			}
			any = true;
			// Only the area's top-left cell is touched; the end of the range is not read.
			Point start = ExcelUtils.pos2Point(pif.getAreaRange().split(":")[0]);
			if (mark) {
				// Marking sends a value only, with no formula entry.
				values.add(cellMap(start.y, start.x, "v", pif.getSequenceInfo().getEntity()));
			} else {
				Cell cell = sheet.getCell(start.y, start.x);
				// On clear, the formula goes only when the cell has one. The value always goes,
				// null included, so the entity shown is replaced.
				if (cell.hasFormula()) {
					formulas.add(cellMap(start.y, start.x, "f", cell.getFormula()));
				}
				values.add(cellMap(start.y, start.x, "v", cell.getValue()));
			}
		}
		// When no area is a sequence area, the result is null rather than empty lists.
		return any ? Pair.onePair(formulas, values) : null;
	}

	static Map<String, Object> cellMap(int r, int c, String key, Object value) {
		// Capacity 4: the map holds three keys, and TemplateExtDataAreaUtil adds a fourth (pos) to
		// its tag maps.
		Map<String, Object> map = new HashMap<>(4);
		map.put("r", r);
		map.put("c", c);
		map.put(key, value);
		return map;
	}
}
