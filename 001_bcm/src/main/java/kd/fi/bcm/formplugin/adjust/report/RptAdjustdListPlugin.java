package kd.fi.bcm.formplugin.adjust.report;

/**
 * The list of a model's adjustments (bcm_rptadjust) whose rows open the adjustment's entry page
 * (bcm_adjustoffset_entry) in the kind of page its process asks for (see getOpenTypeByProcess).
 */
public class RptAdjustdListPlugin extends AbstractAdjustBaseListPlugin {
}
