// the merge-status card of the group G01 in Actual FY2021 M_M01: the orgs of the group counted by
// each merge-control status (flow, flow in the parent's currency, calculation, conversion, archive)
// and by whether they have adjustments not audited yet
var S = Packages.kd.fi.bcm.business.model.SimpleItem;
var L = java.lang.Long;
var fixed = Packages.kd.fi.bcm.business.model.FixedItem.newOne(S.newOne(L.valueOf(10), "M01"),
    S.newOne(L.valueOf(6102), "Actual"), S.newOne(L.valueOf(1003), "FY2021"), S.newOne(L.valueOf(1102), "M_M01"),
    S.newOne(L.valueOf(2102), "G01"));
var counts = new java.util.TreeMap();
Packages.kd.fi.bcm.formplugin.taskmanage.helper.TaskCardHelper.countMergeStatus(
    Packages.kd.fi.bcm.business.taskmanage.enums.MergeStatusEnum.COL_FLOWSTATUS, fixed, null, null, counts);
Packages.kd.fi.bcm.formplugin.taskmanage.helper.TaskCardHelper.countMergeStatus(
    Packages.kd.fi.bcm.business.taskmanage.enums.MergeStatusEnum.COL_ADJUSTSTATUS, fixed, "ARPT", null, counts);
String(counts)
