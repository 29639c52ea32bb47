package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

/**
 * The checks of a general adjustment template's lines before it is saved: every line (see
 * AdjustAfterSpreadValidator) needs an account and an org scope, and takes an amount or a formula
 * on one side only.
 */
public class AdjustPaperTemplateCheckValidator extends AdjustSpreadValidator {

	@Override
	public void validate(AdjustSpreadValidatorExecute execute) {
		List<Integer> rows = execute.getEffectRows();
		// When no earlier check of this run named the lines, the line check runs here first, so
		// the loop below works on the lines it gives.
		if (rows == null) {
			new AdjustAfterSpreadValidator().validate(execute);
			rows = execute.getEffectRows();
		}
		Sheet sheet = execute.getSheet();
		Map<String, Integer> index = AdjustModelUtil.createOrGetIndexMap(sheet);
		Integer account = index.get("Account");
		Integer entity = index.get("Entity");
		Integer debit = index.get("debit");
		Integer credit = index.get("credit");
		for (int row : rows) {
			// A column missing from the index map skips its check rather than reading a cell at a
			// null column.
			if (account != null && sheet.getCell(row, account).getMemberFromUserObject().isEmpty()) {
				execute.getErrorCatcher().collectMsg(row, ResManager.loadKDString("科目不能为空。",
						"AdjustPaperTemplateCheckValidator_0", "fi-bcm-formplugin"));
			}
			if (entity != null && sheet.getCell(row, entity).getUserObject("realscope") == null) {
				execute.getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织范围不能为空。",
						"AdjustPaperTemplateCheckValidator_1", "fi-bcm-formplugin"));
			}
			// Only a line with both sides filled fails; a formula counts as filled, so a formula
			// on one side and an amount on the other also fails.
			if (debit != null && credit != null && filled(sheet.getCell(row, debit)) && filled(sheet.getCell(row, credit))) {
				execute.getErrorCatcher().collectMsg(row, ResManager.loadKDString("借方和贷方只能填写一方。",
						"AdjustPaperTemplateCheckValidator_2", "fi-bcm-formplugin"));
			}
		}
	}

	/** Whether the cell holds a value or a formula. */
	private static boolean filled(Cell cell) {
		// `&&` binds before `||`: a formula alone is enough, and a value that is only blanks
		// counts as empty.
		return cell.hasFormula() || cell.getValue() != null && !cell.getValue().toString().trim().isEmpty();
	}
}
