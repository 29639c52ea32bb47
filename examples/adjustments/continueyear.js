// the year continuation of MA into FY2024 January (Actual) for the org E01: the carry map names
// FY2023 March as its source
var L = java.lang.Long;
var orgs = new java.util.HashSet();
orgs.add(L.valueOf(31103));
new Packages.kd.fi.bcm.business.adjust.operation.AdjustContinueOperation(L.valueOf(30), L.valueOf(31902),
    L.valueOf(32003), L.valueOf(32102), orgs, Packages.kd.fi.bcm.common.enums.JournalTypeEnum.YEAR)
