// the MergeArchiveExecutor of M01, Actual, FY2021, M_M01 on the orgs 2103:E01,2104:E02
var S = Packages.kd.fi.bcm.business.model.SimpleItem;
var L = java.lang.Long;
var orgs = new java.util.ArrayList();
"2103:E01,2104:E02".split(",").forEach(function (o) { var p = o.split(":"); orgs.add(S.newOne(L.valueOf(p[0]), p[1])); });
var ctx = new Packages.kd.fi.bcm.business.allinone.model.McContext(S.newOne(L.valueOf(10), "M01"),
    S.newOne(L.valueOf(6102), "Actual"), S.newOne(L.valueOf(1003), "FY2021"), S.newOne(L.valueOf(1102), "M_M01"), orgs);
String(new Packages.kd.fi.bcm.business.mergecontrol.flow.MergeArchiveExecutor().doSubmit(ctx))
