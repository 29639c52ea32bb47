/*
 * Declares permission queries over dimension members within a model and a permission item, at the
 * no, read and write levels and their combinations. Each level comes in three forms: boolean
 * checks over a whole member collection, match methods that return the subset of given members at
 * that level, and QFilter builders keyed by the dimension number. A user-level admin check sits
 * alongside them.
 */
package kd.fi.bcm.business.permission.perm;

import java.util.Collection;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public interface PermissionService {
	
	/**
	 * Each isAll method answers for the whole collection at once and does not say which members
	 * differ.
	 */
	boolean isAllNoPerm(Long modelId, Long dimId, String permItem, Collection<Long> memberIds);
	
	boolean isAllReadPerm(Long modelId, Long dimId, String permItem, Collection<Long> memberIds);
	
	boolean isAllWritePerm(Long modelId, Long dimId, String permItem, Collection<Long> memberIds);
	
	boolean isAllReadOrWritePerm(Long modelId, Long dimId, String permItem, Collection<Long> memberIds);
	
	boolean isAllNoOrReadPerm(Long modelId, Long dimId, String permItem, Collection<Long> memberIds);
	
	/**
	 * Match methods take candidate member ids and return the matching ones as a set of ids.
	 */
	Set<Long> matchNoPermMembers(Long modelId, Long dimId, String permItem, Collection<Long> memberIds);
	
	Set<Long> matchReadPermMembers(Long modelId, Long dimId, String permItem, Collection<Long> memberIds);
	
	Set<Long> matchWritePermMembers(Long modelId, Long dimId, String permItem, Collection<Long> memberIds);
	
	Set<Long> matchReadOrWritePermMembers(Long modelId, Long dimId, String permItem, Collection<Long> memberIds);
	
	Set<Long> matchNoOrReadPermMembers(Long modelId, Long dimId, String permItem, Collection<Long> memberIds);
	
	QFilter getNoPermFilter(Long modelId, Long dimId, String permItem, String dimNumber);
	
	QFilter getReadPermFilter(Long modelId, Long dimId, String permItem, String dimNumber);
	
	QFilter getWritePermFilter(Long modelId, Long dimId, String permItem, String dimNumber);
	
	QFilter getReadOrWritePermFilter(Long modelId, Long dimId, String permItem, String dimNumber);
	
	/**
	 * Unlike the other filter methods, this one takes a set of member ids instead of a dimension
	 * number.
	 */
	QFilter getHasPermFilterIncludeIds(Long modelId, Long dimId, String permItem, Set<Long> memberIds);
	
	QFilter getNoOrReadPermFilter(Long modelId, Long dimId, String permItem, String dimNumber);
	
	/**
	 * These variants take and return member numbers instead of ids.
	 */
	Set<String> matchNoPermMembersByNum(Long modelId, Long dimId, String permItem, Collection<String> memberNumbers);
	
	Set<String> matchReadPermMembersByNum(Long modelId, Long dimId, String permItem, Collection<String> memberNumbers);
	
	Set<String> matchWritePermMembersByNum(Long modelId, Long dimId, String permItem, Collection<String> memberNumbers);
	
	Set<String> matchReadOrWritePermMembersByNum(Long modelId, Long dimId, String permItem, Collection<String> memberNumbers);
	
	Set<String> matchNoOrReadPermMembersByNum(Long modelId, Long dimId, String permItem, Collection<String> memberNumbers);

	/**
	 * Takes only a model and a dimension, with no permission item or member list.
	 */
	boolean existsNoPermMember(Long modelId, Long dimId);

	/**
	 * Keyed by user id alone, with no model or dimension.
	 */
	boolean isAdmin(Long userId);
}
