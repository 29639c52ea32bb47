package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.scheme.Dimension;

/**
 * <h1>数据非空校验</h1> Every default-currency entry row (that the operation checks) names a
 * member of each of the model's dimensions, and the adjustment has some amount: not every row's
 * amount is empty.
 */
public class AdjustCheckDataNotNullValidator extends AbstractValidator {

	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDatas) {
		boolean anyAmount = false;
		for (DynamicObject row : adjustDatas) {
			// Other-currency rows and rows the operation skips get no dimension check and do not
			// count toward the amount.
			if (!row.getBoolean("isdefaultcurrency") || !needCheck(row)) {
				continue;
			}
			List<String> empty = new ArrayList<>();
			for (Dimension dim : getSctx().getDimensions()) {
				Long memberId = getBaseId(row, dim.getFieldmapped());
				// A member id of 0 counts as empty, like a null one.
				if (memberId == null || memberId == 0L) {
					empty.add(dim.getName());
				}
			}
			if (!empty.isEmpty()) {
				// One message per row lists every empty dimension.
				addRowErrorMsg(row, String.format(ResManager.loadKDString("%s维度成员不能为空。",
						"AdjustCheckDataNotNullValidator_0", "fi-bcm-business"), empty));
			}
			// A nonzero sum, debit or credit on any checked row is enough.
			anyAmount |= !isZero(row.getBigDecimal("summoney")) || !isZero(row.getBigDecimal("debit"))
					|| !isZero(row.getBigDecimal("credit"));
		}
		// This also fires when no row was checked at all.
		if (!anyAmount) {
			addErrorMessage(adjust, ResManager.loadKDString("明细分录的金额不能全部为空。", "AdjustCheckDataNotNullValidator_1",
					"fi-bcm-business"));
		}
	}

	@Override
	protected String getValidatorKey() {
		return "AdjustCheckDataNotNullValidator";
	}
}
