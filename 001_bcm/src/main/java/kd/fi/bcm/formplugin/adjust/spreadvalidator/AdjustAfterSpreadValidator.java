package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Names the lines of an adjustment's sheet that an operation works on: the rows under the header
 * with a member or a value in one of the columns of a member or an amount (the columns the header
 * signs; group number, sequence and the like alone do not make a line).
 */
public class AdjustAfterSpreadValidator extends AdjustSpreadValidator {

	@Override
	public void validate(AdjustSpreadValidatorExecute execute) {
		Sheet sheet = execute.getSheet();
		Map<Integer, String> signs = AdjustModelUtil.createOrGetSignMap(sheet);
		List<Integer> rows = new ArrayList<>();
		// Row 0 is the header, so lines start at row 1.
		for (int row = 1; row < sheet.getMaxRowCount(); row++) {
			for (Map.Entry<Integer, String> col : signs.entrySet()) {
				if (AdjustModelUtil.NOT_DIMENSION.contains(col.getValue())) {
					continue;
				}
				Cell cell = sheet.getCell(row, col.getKey());
				Object value = cell.getValue();
				// Reads as (non-blank value) or (member kept in the cell); either makes the row a
				// line.
				if (value != null && !value.toString().trim().isEmpty() || !cell.getMemberFromUserObject().isEmpty()) {
					rows.add(row);
					// A row is counted once, however many of its cells are filled.
					break;
				}
			}
		}
		execute.setEffectRows(rows);
	}
}
