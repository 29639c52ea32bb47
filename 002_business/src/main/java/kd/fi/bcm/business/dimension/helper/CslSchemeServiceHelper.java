package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Consolidation schemes (bcm_cslscheme) of a model.
 */
public class CslSchemeServiceHelper {

	private CslSchemeServiceHelper() {
	}

	/**
	 * The default scheme of a report model: the one marked default, else the model's first scheme
	 * (by number); 0 when the model has none.
	 */
	public static long getRptDefaultSchemeId(long modelId) {
		DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id",
				new QFBuilder("model", "=", modelId).add("isdefault", "=", "1").toArray());
		// With no scheme marked default, the first by number is used; with no scheme at all, the
		// result is 0.
		if (scheme == null) {
			java.util.List<DynamicObject> all = QueryServiceHelper.query("bcm_cslscheme", "id",
					new QFBuilder("model", "=", modelId).toArray(), "number");
			scheme = all.isEmpty() ? null : all.get(0);
		}
		return scheme == null ? 0L : scheme.getLong("id");
	}

	/**
	 * What {@link #getOrgNodesFromCache} reads: the orgs of a model (the filter's property and
	 * value, "model"), limited to those of a consolidation scheme (needSchemeFilter: the orgs whose
	 * scheme it is; needSchemeModelFilter: the scheme of the same model), to those in the merge
	 * structure of a scenario, year and period when these are given, and to those the condition
	 * keeps.
	 */
	public static class QueryOrgParam {

		private final String property;
		private final Object value;
		private boolean needSchemeFilter;
		private boolean needSchemeModelFilter;
		private org.apache.commons.lang3.tuple.Pair<Long, String> cslScheme;
		private String sceneId;
		private String yearNum;
		private String periodId;
		/**
		 * By default every node is kept.
		 */
		private java.util.function.Predicate<kd.fi.bcm.common.cache.IDNumberTreeNode> filterCondition = n -> true;

		private QueryOrgParam(String property, Object value) {
			this.property = property;
			this.value = value;
		}

		public static QueryOrgParam of(String property, Object value) {
			return new QueryOrgParam(property, value);
		}

		public void setNeedSchemeFilter(boolean needSchemeFilter) {
			this.needSchemeFilter = needSchemeFilter;
		}

		public void setNeedSchemeModelFilter(boolean needSchemeModelFilter) {
			this.needSchemeModelFilter = needSchemeModelFilter;
		}

		/** The scheme: its id and number (the id is what is read). */
		public void setCslScheme(org.apache.commons.lang3.tuple.Pair<Long, String> cslScheme) {
			this.cslScheme = cslScheme;
		}

		public void setSceneId(String sceneId) {
			this.sceneId = sceneId;
		}

		public void setYearNum(String yearNum) {
			this.yearNum = yearNum;
		}

		public void setPeriodId(String periodId) {
			this.periodId = periodId;
		}

		public void setFilterCondition(java.util.function.Predicate<kd.fi.bcm.common.cache.IDNumberTreeNode> filterCondition) {
			this.filterCondition = filterCondition;
		}
	}

	/** The org nodes (of the model's Entity tree) the parameter names, by id, in the tree's order. */
	public static java.util.Map<Long, kd.fi.bcm.common.cache.IDNumberTreeNode> getOrgNodesFromCache(QueryOrgParam param) {
		java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>();
		filters.add(new kd.bos.orm.query.QFilter(param.property, "=", param.value));
		// The scheme filters apply only when a non-zero scheme id is set; the flags alone add
		// nothing.
		long scheme = param.cslScheme == null || param.cslScheme.getLeft() == null ? 0L : param.cslScheme.getLeft();
		if (param.needSchemeFilter && scheme != 0L) {
			filters.add(new kd.bos.orm.query.QFilter("cslscheme", "=", scheme));
		}
		if (param.needSchemeModelFilter && scheme != 0L) {
			// The scheme's model is compared with the filter's value, which matches only when the
			// property is "model".
			filters.add(new kd.bos.orm.query.QFilter("cslscheme.model", "=", param.value));
		}
		// The order dseq,id is the tree order, and the LinkedHashMap below keeps it. The ArrayList
		// copy gives the merge-structure filter a list it can narrow.
		java.util.List<DynamicObject> orgs = new java.util.ArrayList<>(QueryServiceHelper.query("bcm_entitymembertree",
				"id,model", filters.toArray(new kd.bos.orm.query.QFilter[0]), "dseq,id"));
		// The model comes from the first org. With no orgs, the result is empty.
		long modelId = orgs.isEmpty() ? 0L : orgs.get(0).getLong("model");
		// The merge structure applies only when the scenario and period are valid long texts and
		// the year is not empty. Otherwise the orgs are not narrowed by it.
		if (modelId != 0L && kd.fi.bcm.common.util.LongUtil.isvalidLong(param.sceneId) && param.yearNum != null
				&& !param.yearNum.isEmpty() && kd.fi.bcm.common.util.LongUtil.isvalidLong(param.periodId)) {
			kd.fi.bcm.business.dimension.util.EntityVersioningUtil.filterOrgsByMergeStruct(
					new kd.fi.bcm.business.model.FilterOrgStructParam(modelId, Long.parseLong(param.sceneId), param.yearNum,
							Long.parseLong(param.periodId)), orgs);
		}
		// The cache is read only when there are orgs to look up.
		java.util.Map<Long, kd.fi.bcm.common.cache.IDNumberTreeNode> all = orgs.isEmpty() ? new java.util.HashMap<>()
				: kd.fi.bcm.common.cache.MemberReader.getAllNodeFromCache("bcm_entitymembertree",
						kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId));
		java.util.Map<Long, kd.fi.bcm.common.cache.IDNumberTreeNode> nodes = new java.util.LinkedHashMap<>();
		for (DynamicObject org : orgs) {
			kd.fi.bcm.common.cache.IDNumberTreeNode node = all.get(org.getLong("id"));
			// Orgs that are not in the cached tree are dropped, and the condition is tested on the
			// cached node.
			if (node != null && param.filterCondition.test(node)) {
				nodes.put(node.getId(), node);
			}
		}
		return nodes;
	}
}
