// H2 the check status of the report template T01 of E01 and E02 (in their own currency), kept by a
// check run for the template; E01's failed report then passed by hand and T01's status of E01
// synchronized again from the reports
var L = java.lang.Long;
var Q = Packages.kd.bos.servicehelper.QueryServiceHelper;
var QFilter = Packages.kd.bos.orm.query.QFilter;
var CalContext = Packages.kd.fi.bcm.business.formula.calculate.ctx.CalContext;
function ctx(org, currency) {
    var c = new CalContext("MC01", org, "FY2021", "M_M01", "Actual", currency);
    c.setProperty("tmpId", new L(95861));
    c.setProperty("orgparent", new L(mc.org("G01").getId()));
    return c;
}
function statuses() {
    var rows = Q.query("bcm_status", "org.number,tmp.number,process.number,currency.number,cslscheme.number,checkedstatus,chkresult",
        [new QFilter("model", "=", new L(95000))], "org.number,process.number");
    var out = [];
    for (var i = 0; i < rows.size(); i++) {
        var r = rows.get(i);
        out.push(r.getString("org.number") + " " + r.getString("tmp.number") + " " + r.getString("process.number") + " "
            + r.getString("currency.number") + " " + r.getString("cslscheme.number") + ": checked " + r.getString("checkedstatus")
            + " result " + r.getString("chkresult"));
    }
    return out.join("\n");
}
var Chk = Packages.kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
Chk.check(ctx("E01", "CNY"));
Chk.check(ctx("E02", "USD"));
var before = statuses();
Packages.kd.bos.db.DB.execute(null, "update t_bcm_chkreport set fchkresulttype = '1' where forgid = 95203 and fcurrencyid = 95472");
var sync = ctx("E01", "CNY");
[["ecCurrency", "CNY"], ["pcCurrency", "CNY"], ["modelId", new L(95000)], ["orgId", new L(95203)], ["scenarioId", new L(95462)],
 ["yearId", new L(95402)], ["periodId", new L(95452)], ["cslSchemeId", new L(95851)]].forEach(function (p) { sync.setProperty(p[0], p[1]); });
new Packages.kd.fi.bcm.business.chkcheck.model.ChkStatusBuilder(sync, true).syncStatus(true);
"after the check runs:\n" + before + "\nafter E01's reports pass:\n" + statuses()
