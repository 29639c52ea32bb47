package kd.fi.bcm.formplugin.taskmanage.helper;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;

/**
 * Where the current user opened a menu page from: the task list (bcm_usertasklist) that opens a
 * report page of a task keeps itself as the page's origin, per user and page form, until the next
 * page of the form is opened from elsewhere.
 */
public final class TaskOpenMenuHelper {

	private static final LocalMemoryCache JUMP_FROM = new LocalMemoryCache();

	private TaskOpenMenuHelper() {
	}

	/** Keeps the form a page of the form is opened from (null: opened from the menu). */
	public static void setJumpFrom(String formId, String fromFormId) {
		JUMP_FROM.put(key(formId), fromFormId);
	}

	/** The form the current user opened the page of the form from; null when opened from the menu. */
	public static String getJumpFrom(String formId) {
		Object from = JUMP_FROM.get(key(formId));
		return from == null ? null : from.toString();
	}

	private static String key(String formId) {
		// The user id in the key keeps each user's origin apart, so two users opening the same
		// form keep two entries. A later set for the same user and form replaces the earlier
		// origin.
		return RequestContext.get().getUserId() + "|" + formId;
	}
}
