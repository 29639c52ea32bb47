package kd.bos.olap.metadata;

/**
 * Stand-in of the host's cube metadata kinds: whether a node of a cube's outline is one of its
 * dimensions or a member of a dimension.
 */
public enum MetadataTypes {
	Dimension,
	Member
}
