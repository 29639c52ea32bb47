package kd.fi.bcm.business.innertrade.report;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * Finds the versions of inner-trade report templates (bcm_papertemplate): the versions of one
 * template share its number in the model, each in effect from its effective date until its
 * expiring date (none: open).
 */
public final class IntrTemplateHelper {

	private IntrTemplateHelper() {
	}

	/**
	 * The version of the template (an id of any of its versions) in effect on the first day of the
	 * year's period; the latest one when several are. No such period or version is refused.
	 */
	public static DynamicObject getVerionTemplateInfo(Long modelId, Long yearId, Long periodId, Long templateId) {
		DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "bcm_papertemplate");
		// Only dates[0], the period's first day, decides which version is in effect.
		Date[] dates = PeriodUtils.calcStartAndEndDate(modelId, yearId, periodId);
		if (template == null || dates == null) {
			throw new KDBizException(ResManager.loadKDString("找不到模板或期间。", "IntrTemplateHelper_0", "fi-bcm-business", new Object[0]));
		}
		DynamicObject found = null;
		for (DynamicObject v : BusinessDataServiceHelper.load("bcm_papertemplate", "id,number,effectivedate,expiringdate,mergenode",
				new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", template.getString("number")) }, "effectivedate")) {
			Date from = v.getDate("effectivedate");
			Date to = v.getDate("expiringdate");
			// A version counts when it starts on or before that day and expires on or after it. A
			// missing date leaves that side open.
			if ((from == null || !from.after(dates[0])) && (to == null || !to.before(dates[0]))) {
				// Later matches overwrite earlier ones, so the match with the latest effective
				// date wins.
				found = v;
			}
		}
		if (found == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("模板%s在该期间没有有效的版本。", "IntrTemplateHelper_1",
					"fi-bcm-business", new Object[0]), template.getString("number")));
		}
		return found;
	}
}
