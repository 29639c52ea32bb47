package kd.fi.bcm.business.sql.util;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PeriodTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Query filters of rows kept by year and period (fields "fy" and "period").
 */
public class QCfilterUtils {

	private QCfilterUtils() {
	}

	/**
	 * The filter of the year and period (ids) of the model, or, for the type
	 * {@link PeriodTypeEnum#PRE}, of the period before it (in the year before for the first period
	 * of a year). When there is no period before, the filter matches nothing.
	 */
	public static QFBuilder getFyAndPeriodFilter(String modelId, String yearId, String periodId, String type) {
		long fy = LongUtil.toLong(yearId);
		long period = LongUtil.toLong(periodId);
		if (PeriodTypeEnum.PRE.getIndex().equals(type)) {
			String modelNumber = MemberReader.findModelNumberById(LongUtil.toLong(modelId));
			IDNumberTreeNode fyNode = MemberReader.findFyMemberById(modelNumber, fy);
			IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelNumber, period);
			Optional<String> last = PeriodUtils.getLastPeriod(modelNumber, fyNode.getNumber(), periodNode.getNumber(), false);
			if (!last.isPresent()) {
				// "1 = 0" matches no row, so the caller reads nothing rather than the rows of the
				// current period.
				return new QFBuilder().add(QFilter.of("1 = 0"));
			}
			IDNumberTreeNode lastPeriod = MemberReader.findPeriodMemberByNum(modelNumber, last.get());
			// A period before that does not sort earlier by dseq means the step went past the
			// start of the year.
			if (dseq(lastPeriod.getId()) >= dseq(period)) {
				// the period before the first one of a year is in the year before
				Optional<String> lastYear = PeriodUtils.getLastYear(modelNumber, fyNode.getNumber());
				if (!lastYear.isPresent()) {
					return new QFBuilder().add(QFilter.of("1 = 0"));
				}
				// The period stays the one found; only the year moves back.
				fy = MemberReader.findFyMemberByNum(modelNumber, lastYear.get()).getId();
			}
			period = lastPeriod.getId();
		}
		// Other types use the given year and period ids unchanged.
		return new QFBuilder("fy", "=", fy).add("period", "=", period);
	}

	private static int dseq(long periodId) {
		DynamicObject p = QueryServiceHelper.queryOne("bcm_periodmembertree", "dseq", new QFilter("id", "=", periodId).toArray());
		// A period with no tree row counts as dseq 0.
		return p == null ? 0 : p.getInt("dseq");
	}
}
