package kd.fi.bcm.business.adjust.util;

import kd.bos.entity.cache.AppCache;

/**
 * The general adjustment templates as the pages that distribute them read them: which templates
 * of a model's scenario are enabled for which orgs is cached per model and scenario, and dropped
 * when a template changes.
 */
public final class AdjustTemplateHelper {

	/** The cache region of the templates' distributions. */
	private static final String REGION = "bcm_adjusttemplate_distribute";

	private AdjustTemplateHelper() {
	}

	/** The key of the cached distribution of the templates of the model's scenario. */
	public static String getDistributeCacheKey(long modelId, long scenarioId) {
		// Model 5, scenario 7 gives "distribute_5_7".
		return "distribute_" + modelId + "_" + scenarioId;
	}

	/**
	 * Drops the cached distributions of the templates of the model: the scenario's and the one of
	 * the templates of no scenario (0), so that they are read again.
	 */
	public static void clearDistributeMapFromAllCache(long modelId, long scenarioId) {
		// Both entries are emptied. With scenario 0 the same key is emptied twice, which does no
		// harm.
		AppCache.get(REGION).put(getDistributeCacheKey(modelId, scenarioId), null);
		AppCache.get(REGION).put(getDistributeCacheKey(modelId, 0L), null);
	}
}
