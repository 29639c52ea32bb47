// the period continuation of MA into FY2023 February (Actual) for the orgs G01 and E01: the audited
// adjustments continued each period of the period before
var L = java.lang.Long;
var orgs = new java.util.HashSet();
orgs.add(L.valueOf(31102));
orgs.add(L.valueOf(31103));
new Packages.kd.fi.bcm.business.adjust.operation.AdjustContinueOperation(L.valueOf(30), L.valueOf(31902),
    L.valueOf(32002), L.valueOf(32103), orgs, Packages.kd.fi.bcm.common.enums.JournalTypeEnum.PERIOD)
