/*
 * Declares permission checks on one member of a dimension, by write, read or no permission, plus
 * the dimension's permission set.
 */
package kd.fi.bcm.business.permission.perm;

public interface PermHandleService {

	boolean hasWritePerm(Long dimId, Long memberId);
	
	boolean hasReadPerm(Long dimId, Long memberId);
	
	boolean hasNoPerm(Long dimId, Long memberId);
	
	boolean hasNoOrReadPerm(Long dimId, Long memberId);
	
	boolean hasWriteOrReadPerm(Long dimId, Long memberId);
	
	PermPackageList getDimPermSet(Long dimId);
}
