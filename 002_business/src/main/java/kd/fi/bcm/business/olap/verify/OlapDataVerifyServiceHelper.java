package kd.fi.bcm.business.olap.verify;

import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Checks before the cube data of an org is written by business rules.
 */
public final class OlapDataVerifyServiceHelper {

	/** The model parameter that puts data entry under the control of the period settings. */
	private static final String PERIOD_CONTROL = "CM012";

	private OlapDataVerifyServiceHelper() {
	}

	/**
	 * Whether business rules may write the org's data (org by id) in the scenario, year and period
	 * of the currency: when the model puts data entry under period control (parameter CM012), the
	 * org's data period must be open (see {@link PeriodSettingHelper}); an org the model does not
	 * hold may not be written.
	 */
	public static boolean verifyCanExecute(String modelNumber, long entityId, long scenarioId, long yearId, long periodId,
			String currency) {
		long modelId = MemberReader.findModelIdByNum(modelNumber);
		IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNumber, entityId);
		// An org the model does not hold is refused before the parameter is read, even without
		// period control.
		if (org == IDNumberTreeNode.NotFoundTreeNode) {
			return false;
		}
		// Without period control (CM012 off), business rules may always write.
		if (!ConfigServiceHelper.getBoolParam(modelId, PERIOD_CONTROL)) {
			return true;
		}
		// The period's status is read from its "datastatus" field, by the org's number.
		return PeriodSettingHelper.checkPeriodStatus(modelId, org.getNumber(), scenarioId, yearId, periodId, "datastatus");
	}
}
