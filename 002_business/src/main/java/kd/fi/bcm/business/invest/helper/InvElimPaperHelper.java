package kd.fi.bcm.business.invest.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The investment work papers made from work-paper templates (bcm_invlimsheetentity).
 */
public class InvElimPaperHelper {

	private static final String PAPER = "bcm_invlimsheetentity";

	private InvElimPaperHelper() {
	}

	/** Receives where a paper lies: the numbers of its scenario, year, period and merge node, and its own number. */
	@FunctionalInterface
	public interface PaperLocateConsumer {
		/**
		 * Each value is a number string as read from the paper's reference, not an id.
		 */
		void accept(Object scenario, Object year, Object period, Object org, Object number);
	}

	/** Whether a paper was made from one of the templates. */
	public static boolean isPaperGenerate(List<Object> templateIds) {
		// No templates means no paper, and the guard skips the query with an empty "in" list.
		return !templateIds.isEmpty()
				&& QueryServiceHelper.exists(PAPER, new QFilter("template", "in", templateIds).toArray());
	}

	/** Tells the consumer where each paper made from the templates lies, in the order of their numbers. */
	public static void getElimSheetLocate(List<Object> templateIds, PaperLocateConsumer consumer) {
		// All templates are read in one query. The consumer is called once per paper, in ascending
		// paper number.
		for (DynamicObject paper : QueryServiceHelper.query(PAPER,
				"number,scenario.number,year.number,period.number,entity.number",
				new QFilter("template", "in", templateIds).toArray(), "number")) {
			consumer.accept(paper.getString("scenario.number"), paper.getString("year.number"),
					paper.getString("period.number"), paper.getString("entity.number"), paper.getString("number"));
		}
	}
}
