package kd.fi.bcm.business.dimension.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * The dimension members an account allows: an account keeps, per dimension, the members its data
 * may have in that dimension (its dimension-mapping rows dm_entry: the dimension, a member id in
 * dm_val and further member ids in dm_valstr, comma-separated). A dimension the account keeps no
 * row of is not restricted.
 */
public class AccountMemberUtil {

	private static final String CACHE_PREFIX = "accountDimValMap_";

	private AccountMemberUtil() {
	}

	/**
	 * The account's allowed members by dimension number (member ids), kept in the page cache so that
	 * a form reads an account's rows once.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Set<Long>> getAccountDimValMapWithCache(long accountId, long modelId, IPageCache pageCache) {
		// The model is part of the key, so the same account id under two models does not share an
		// entry.
		String key = CACHE_PREFIX + modelId + "_" + accountId;
		String cached = pageCache.get(key);
		if (cached != null) {
			return (Map<String, Set<Long>>) ObjectSerialUtil.deSerializedBytes(cached);
		}
		HashMap<String, Set<Long>> map = readAccountDimValMap(accountId, modelId);
		pageCache.put(key, ObjectSerialUtil.toByteSerialized(map));
		return map;
	}

	/**
	 * The account's allowed members by dimension number (member ids), as
	 * {@link #getAccountDimValMapWithCache} reads them, kept in the common cache that every user of
	 * the model shares.
	 */
	public static Map<String, Set<Long>> getAccountDimValMapWithGlobalCache(Long accountId, long modelId) {
		return kd.fi.bcm.common.cache.GlobalCacheServiceHelper.getCommonCache().getOrLoad(
				CACHE_PREFIX + modelId + "_" + accountId, () -> readAccountDimValMap(accountId, modelId));
	}

	private static HashMap<String, Set<Long>> readAccountDimValMap(long accountId, long modelId) {
		HashMap<String, Set<Long>> map = new HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("bcm_accountmembertree",
				"dm_entry.dm_dim,dm_entry.dm_val,dm_entry.dm_valstr",
				new QFilter[]{new QFilter("id", "=", accountId), new QFilter("model", "=", modelId)})) {
			long dimId = row.getLong("dm_entry.dm_dim");
			// A row without a dimension (0) is skipped, so it adds no set.
			if (dimId == 0L) {
				continue;
			}
			// A dimension with a row keeps its entry even when no valid id follows, and then its
			// set is empty. Ids keep their read order without duplicates.
			Set<Long> ids = map.computeIfAbsent(MemberReader.getDimensionNumById(dimId), k -> new LinkedHashSet<>());
			if (row.getLong("dm_entry.dm_val") != 0L) {
				ids.add(row.getLong("dm_entry.dm_val"));
			}
			String more = row.getString("dm_entry.dm_valstr");
			if (more != null) {
				for (String id : more.split(",")) {
					// Blank pieces, signs and spaces inside pieces are dropped. More than 19
					// digits pass the pattern but overflow Long.valueOf, which throws.
					if (id.trim().matches("\\d+")) {
						ids.add(Long.valueOf(id.trim()));
					}
				}
			}
		}
		return map;
	}
}
