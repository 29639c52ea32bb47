package kd.bos.form.events;

/**
 * Stand-in of the host's listener of clicks on a pager.
 */
public interface PagerClickListener {

	void pagerClick(PagerClickEvent evt);
}
