package kd.bos.olap.dataSources;

/**
 * Stand-in of the host's aggregation factor of a cube member's metadata: a member whose value adds
 * into another with an operator (as in {@link AggPair}). A dynamic member with factors is the fold
 * of its factors (see {@code kd.bos.olap.metadata.CubeMetadata}).
 */
public class AggFactorMetadataItem {

	private final String memberName;
	private final String aggOprt;

	public AggFactorMetadataItem(String memberName, String aggOprt) {
		this.memberName = memberName;
		this.aggOprt = aggOprt;
		AggPair.sign(aggOprt);
	}

	public String getMemberName() {
		return memberName;
	}

	public String getAggOprt() {
		return aggOprt;
	}

	@Override
	public String toString() {
		return new AggPair(memberName, aggOprt).toString();
	}
}
