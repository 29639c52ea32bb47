// H2 check-up of G01 and every org below it (in each org's own currency and its parent's): the
// check reports kept, and the result per org (EC, PC: "U" a check not passed, "C" all passed)
var Q = Packages.kd.bos.servicehelper.QueryServiceHelper;
var QFilter = Packages.kd.bos.orm.query.QFilter;
var L = java.lang.Long;
mc.service.batchCheckUpChk(mc.fixed("G01"), true, "0");
var rows = Q.query("bcm_chkreport", "org.number,currency.number,orgparent.number,chkformula.number,chkresulttype",
    [new QFilter("model", "=", L.valueOf(95000))], "org.number,currency.number,chkformula.number");
var out = [];
for (var i = 0; i < rows.size(); i++) {
    var r = rows.get(i);
    out.push(r.getString("org.number") + " " + r.getString("currency.number") + " under " + r.getString("orgparent.number") + " "
        + r.getString("chkformula.number") + ": " + (r.getString("chkresulttype") == "1" ? "passed" : "not passed"));
}
var ids = new java.util.ArrayList();
["E01", "E02", "G02"].forEach(function (o) { ids.add(new L(mc.org(o).getId())); });
var result = mc.service.getChkCheckResult(L.valueOf(95000), L.valueOf(95462), L.valueOf(95402), L.valueOf(95452), ids, null);
["E01", "E02", "G02"].forEach(function (o) {
    var p = result.get(new L(mc.org(o).getId()));
    out.push(o + " result: " + (p == null ? "none" : "EC " + p.p1 + ", PC " + p.p2));
});
out.join("\n")
