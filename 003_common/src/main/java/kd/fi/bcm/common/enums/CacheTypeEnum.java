package kd.fi.bcm.common.enums;

/**
 * The project's shared caches, each kept in a region of the host's application cache: the common
 * cache holds what every user of a model reads (member permissions by dimension, ...).
 */
public enum CacheTypeEnum {

	/**
	 * Renaming a region leaves entries kept under the old name unread.
	 */
	CommonCache("bcm_commoncache"),
	/** Values rule scripts keep for later runs (setCache/getFromCache). */
	TemporaryCache("bcm_temporarycache");

	private final String region;

	CacheTypeEnum(String region) {
		this.region = region;
	}

	/** The region of the host's application cache that holds this cache. */
	public String getRegion() {
		return region;
	}
}
