package kd.fi.bcm.business.permission.perm;

public interface PermHandleService {

	boolean hasWritePerm(Long dimId, Long memberId);
	
	boolean hasReadPerm(Long dimId, Long memberId);
	
	boolean hasNoPerm(Long dimId, Long memberId);
	
	boolean hasNoOrReadPerm(Long dimId, Long memberId);
	
	/**
	 * Unlike the other checks, the first argument here is a model id, not a dimension id.
	 */
	boolean hasWriteOrReadPerm(Long modelId, Long memberId);
	
	PermPackageList getDimPermSet(Long dimId);
}
