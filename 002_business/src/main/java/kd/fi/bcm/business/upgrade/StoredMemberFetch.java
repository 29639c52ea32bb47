package kd.fi.bcm.business.upgrade;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Loads member-tree rows by id, with the fields of the rows a tree is built from (id, number,
 * parent, copyfrom, storagetype, aggoprt, isleaf, modifytime, dseq).
 */
@FunctionalInterface
public interface StoredMemberFetch {

	/**
	 * This must not return null, because the result is iterated. Ids not found are simply absent
	 * from the array.
	 */
	DynamicObject[] fetch(Collection<Long> ids);
}
