package kd.fi.bcm.business.util;

import kd.bos.olap.dataSources.AggFactorMetadataItem;

/**
 * Pieces of the cube's metadata built from member rows.
 */
public class OlapUtils {

	private OlapUtils() {
	}

	/** The aggregation factor of a member with its row's operator code (1 +, 2 -, 3 *, 4 /, 5 ~). */
	public static AggFactorMetadataItem createAggFactorMetadataItem(String memberNumber, int aggOprt) {
		// The operator code goes in as its decimal text, so 2 becomes "2".
		return new AggFactorMetadataItem(memberNumber, String.valueOf(aggOprt));
	}
}
