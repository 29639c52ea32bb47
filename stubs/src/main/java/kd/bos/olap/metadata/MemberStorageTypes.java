package kd.bos.olap.metadata;

/**
 * Stand-in of the host's storage types of cube members. A {@link #Stored} member keeps its own
 * cells; a {@link #DynamicCalc} member stores nothing and is worked out when it is read, from its
 * aggregation factors or, without any, from its children (see {@link CubeMetadata}).
 */
public enum MemberStorageTypes {
	Stored,
	DynamicCalc
}
