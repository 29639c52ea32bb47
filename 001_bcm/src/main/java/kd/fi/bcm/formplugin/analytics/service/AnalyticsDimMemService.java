package kd.fi.bcm.formplugin.analytics.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.util.DimMemberSortUtil;

/**
 * The members of a model's dimensions as the analytics solutions lay them out.
 */
public class AnalyticsDimMemService {

	private AnalyticsDimMemService() {
	}

	/**
	 * The place of each member of the model's dimension (e.g. Period) in the dimension's sort order
	 * (bcm_memberorder, rebuilt when the dimension changed since), by member number.
	 */
	public static Map<String, Integer> getPeriodSort(long modelId, String dimNumber) {
		// The dimension number picks the member entity whose rows are read.
		String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber);
		List<String> numbers = new ArrayList<>();
		// Every member of the model in that entity, in query order; the place comes from the sort
		// order, not from this order.
		for (DynamicObject m : QueryServiceHelper.query(entity, "number", new QFilter[] { new QFilter("model", "=", modelId) })) {
			numbers.add(m.getString("number"));
		}
		// The map is keyed by the member numbers collected above.
		return DimMemberSortUtil.getMemberNumber2SequenceMap(modelId, dimNumber, 0L, numbers);
	}
}
