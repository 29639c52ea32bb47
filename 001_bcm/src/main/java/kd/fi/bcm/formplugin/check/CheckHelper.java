package kd.fi.bcm.formplugin.check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;

/**
 * Helpers of the check (reconciliation) templates.
 */
public final class CheckHelper {

	private CheckHelper() {
	}

	/**
	 * Whether two check templates can take effect in a common year and period of the model: some
	 * year of allYearIds (the model's years in order) and period of allPeriodIds where the effective
	 * rows (entry "effective": effective year and period, year scope, apply type, read as
	 * {@link ConvertDifferenceHandle#isApply}) of both templates apply. A template without effective
	 * rows applies everywhere.
	 */
	public static boolean checkPeriod(DynamicObject temp1, DynamicObject temp2, List<Long> allYearIds,
			Collection<Long> allPeriodIds) {
		List<DynamicObject> eff1 = effectives(temp1);
		List<DynamicObject> eff2 = effectives(temp2);
		// A template without effective rows applies in every period, so any pair with such a
		// template overlaps, even when the year list is empty.
		if (eff1.isEmpty() || eff2.isEmpty()) {
			return true;
		}
		// Tries every year-period pair and stops at the first one both apply in; an empty year or
		// period list gives false once both have rows.
		for (Long yearId : allYearIds) {
			for (Long periodId : allPeriodIds) {
				if (ConvertDifferenceHandle.isApply(yearId, periodId, eff1, allYearIds)
						&& ConvertDifferenceHandle.isApply(yearId, periodId, eff2, allYearIds)) {
					return true;
				}
			}
		}
		return false;
	}

	private static List<DynamicObject> effectives(DynamicObject template) {
		List<DynamicObject> rows = new ArrayList<>();
		// A template type without the "effective" entry counts as having no rows, so it applies
		// everywhere instead of failing on the missing property.
		if (template.getDynamicObjectType().getProperty("effective") != null) {
			DynamicObjectCollection effective = template.getDynamicObjectCollection("effective");
			if (effective != null) {
				rows.addAll(effective);
			}
		}
		return rows;
	}
}
