/*
 * The journal library of rule scripts (required by the rule engine before every rule script as
 * "kd.fi.bcm.business.journal.KJournal"): the object KJournal with the journal (adjustment)
 * functions of a rule.
 */
var KJournal = {
    /**
     * Shares the adjustments of a merge node (its number, or "parent_child") with the context's org
     * in the context's scenario, year, period and process (the built-in shareJournal); returns what
     * was shared: source, target, the shares made (shared) and the adjustments already shared
     * (skipped).
     */
    share: function (entity) {
        return __builtin__.shareJournal(String(entity));
    }
};
