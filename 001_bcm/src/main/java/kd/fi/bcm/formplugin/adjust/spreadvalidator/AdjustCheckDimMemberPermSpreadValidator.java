/*
 * Checks that the user may write every member the adjustment would save, and collects one message
 * per member that fails instead of stopping at the first. It checks the common dimensions' members
 * first, then the members in each line's dimension columns, limited to the rows already set as the
 * execute's effect rows. Both passes use AdjustmentServiceHelper.getDimensionNoPermAndRead and
 * accept only PermEnum.READWRITE.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * The user may only save members he may write: the members of the common dimensions and of the
 * lines' member columns (the dimensions named are not checked) must not be read-only or closed
 * to him.
 */
public class AdjustCheckDimMemberPermSpreadValidator extends AdjustSpreadValidator {

	/**
	 * Dimension numbers, matched against Dimension.getNumber, that both passes skip.
	 */
	private final Set<String> noCheckDims;

	public AdjustCheckDimMemberPermSpreadValidator(Set<String> noCheckDims) {
		this.noCheckDims = noCheckDims;
	}

	@Override
	public void validate(AdjustSpreadValidatorExecute execute) {
		long modelId = execute.getAdjustModel().getModelId();
		for (CommDimensionEntry com : execute.getAdjustModel().getCommDimensionEntries()) {
			String dim = com.getDimension() == null ? null : com.getDimension().getNumber();
			// A dimension with no member chosen (null or id 0) has nothing to check.
			if (dim == null || noCheckDims.contains(dim) || com.getMember() == null || com.getMember().getId() == 0L) {
				continue;
			}
			if (AdjustmentServiceHelper.getDimensionNoPermAndRead(modelId, com.getMember().getId(), dim) != PermEnum.READWRITE.getValue()) {
				// Row -1 marks a message that belongs to no line.
				execute.getErrorCatcher().collectMsg(-1, String.format(ResManager.loadKDString("维度%1$s的成员%2$s无写权限。",
						"AdjustCheckDimMemberPermSpreadValidator_0", "fi-bcm-formplugin"), com.getDimension().getName(),
						com.getMember().getNumber()));
			}
		}
		List<Integer> rows = execute.getEffectRows();
		// With no effect rows set, only the common dimensions have been checked.
		if (rows == null) {
			return;
		}
		Sheet sheet = execute.getSheet();
		Map<String, Integer> index = AdjustModelUtil.createOrGetIndexMap(sheet);
		for (SpreadDimensionEntry sp : execute.getAdjustModel().getSpreadDimensionEntries()) {
			String dim = sp.getDimension() == null ? null : sp.getDimension().getNumber();
			// A dimension with no column in the sheet's header gets a null column and is skipped.
			Integer col = dim == null ? null : index.get(dim);
			if (col == null || noCheckDims.contains(dim)) {
				continue;
			}
			for (int row : rows) {
				Object memberId = sheet.getCell(row, col).getUserObject("membid");
				// An empty cell has no membid, which reads as 0, so it is skipped.
				if (LongUtil.toLong(memberId) == 0L) {
					continue;
				}
				if (AdjustmentServiceHelper.getDimensionNoPermAndRead(modelId, LongUtil.toLong(memberId), dim) != PermEnum.READWRITE.getValue()) {
					execute.getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("维度%1$s的成员%2$s无写权限。",
							"AdjustCheckDimMemberPermSpreadValidator_0", "fi-bcm-formplugin"), sp.getDimension().getName(),
							sheet.getCell(row, col).getUserObject("membnumber")));
				}
			}
		}
	}
}
