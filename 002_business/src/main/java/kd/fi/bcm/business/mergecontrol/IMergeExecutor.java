package kd.fi.bcm.business.mergecontrol;

import kd.fi.bcm.business.allinone.model.McContext;
import kd.fi.bcm.common.model.ResultBox;

/**
 * A merge-control job on the orgs of a context (archive, cancel the archive, take or cancel a data
 * version): checks the orgs, changes those that pass and returns the outcome with its messages.
 */
public interface IMergeExecutor {

	/**
	 * The context carries the model, scenario, year, period, the chosen orgs and a data map of
	 * options.
	 */
	ResultBox doSubmit(McContext mcContext);
}
