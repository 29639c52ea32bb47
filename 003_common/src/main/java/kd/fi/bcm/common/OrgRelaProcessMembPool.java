package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The processes whose data belongs to an org's place under its parent rather than to the org: the
 * adjustments and eliminations made at the parent (ADJ, CADJ, EJE, CCADJ), the reports built there
 * (ARPT, PRPT) and the consolidation's own (CC, CCTotal). Their data is kept on the org's virtual
 * member "parent_org".
 */
public final class OrgRelaProcessMembPool {

	/**
	 * Unmodifiable, because getRelaProcessMembPool hands this one set to every caller.
	 */
	private static final Set<String> RELA_PROCESSES = Collections.unmodifiableSet(new HashSet<>(
			Arrays.asList("ADJ", "ARPT", "CADJ", "PRPT", "EJE", "CC", "CCADJ", "CCTotal")));

	private OrgRelaProcessMembPool() {
	}

	/** The numbers of the processes whose data is kept on the parent-org relation. */
	public static Set<String> getRelaProcessMembPool() {
		return RELA_PROCESSES;
	}

	/** Whether the process member's data is kept on the parent-org relation. */
	public static boolean isRelaProcess(String processNumber) {
		// A null process number gives false.
		return processNumber != null && RELA_PROCESSES.contains(processNumber);
	}
}
