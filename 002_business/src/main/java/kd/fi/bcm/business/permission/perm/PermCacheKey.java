package kd.fi.bcm.business.permission.perm;

/**
 * The prefixes of the keys under which the member permission service keeps its results for the
 * request (ThreadCache).
 */
public final class PermCacheKey {

	/**
	 * The values are distinct. A new key needs a value none of these has, or two kinds of result
	 * would share cache entries.
	 */
	public static final String PERM_HANDLER_SERVICE = "bcm_perm_handler_service_";
	public static final String GET_DIM_PERM_SET = "bcm_perm_dim_perm_set";
	public static final String PERM_RECORD = "bcm_perm_record";
	public static final String GET_FILTERS = "bcm_perm_filters";
	public static final String GET_FILTERS_INCLUDE_IDS = "bcm_perm_filters_include_ids";
	public static final String EXISTS_NO_PERM_MEMBER = "bcm_perm_exists_no_perm_member";
	public static final String MATCH_PERM = "bcm_perm_match_perm";
	public static final String GET_MATCH_MEMBERS = "bcm_perm_match_members";
	public static final String CHECK_ADMIN = "bcm_perm_check_admin";
	public static final String DEFAULT_PERM = "bcm_perm_default_perm";

	private PermCacheKey() {
	}
}
