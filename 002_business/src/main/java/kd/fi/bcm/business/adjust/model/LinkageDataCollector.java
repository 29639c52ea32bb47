package kd.fi.bcm.business.adjust.model;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * What a rebuild of linked adjustments made: for each source adjustment its linked adjustment (0:
 * none), and the sources whose linked rows lack a member.
 */
public class LinkageDataCollector {

	/**
	 * Keeps sources in the order they were put; putting a source again replaces its linked id.
	 */
	private final Map<Long, Long> sourceId2LinkageIdMap = new LinkedHashMap<>();
	private final Set<Long> incomplete = new HashSet<>();

	public void putLinkage(long sourceId, long linkageId) {
		sourceId2LinkageIdMap.put(sourceId, linkageId);
	}

	/** Notes that a linked row of the source lacks a member. */
	public void addIncomplete(long sourceId) {
		incomplete.add(sourceId);
	}

	public Map<Long, Long> getSourceId2LinkageIdMap() {
		return sourceId2LinkageIdMap;
	}

	/** Whether every linked row made from the source has its members. */
	public boolean createLinkageIsOk(long sourceId) {
		return !incomplete.contains(sourceId);
	}
}
