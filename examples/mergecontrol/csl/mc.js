// Helpers of the merge-control runs on MC01 (kept as "mc"): the context of Actual (or another
// scenario), FY2021, M_M01 on orgs given as "E01,E02" (numbers), the service, statuses and
// progress records as text.
var S = Packages.kd.fi.bcm.business.model.SimpleItem;
var L = java.lang.Long;
var MR = Packages.kd.fi.bcm.common.cache.MemberReader;
var Q = Packages.kd.bos.servicehelper.QueryServiceHelper;
var QFilter = Packages.kd.bos.orm.query.QFilter;
var scenes = { Actual: 95462, V1: 95463 };
({
    service: Packages.kd.fi.bcm.business.mergecontrol.MergeControlService.getInstance(),
    org: function (number) { var n = MR.findEntityMemberByNum("MC01", number); return S.newOne(L.valueOf(n.getId()), number); },
    // the context: a single org as its entity, several as its orgs
    fixed: function (orgs, scene) {
        var sc = scene || "Actual";
        var model = S.newOne(L.valueOf(95000), "MC01"), s = S.newOne(L.valueOf(scenes[sc]), sc);
        var fy = S.newOne(L.valueOf(95402), "FY2021"), p = S.newOne(L.valueOf(95452), "M_M01");
        var list = new java.util.ArrayList();
        var self = this;
        orgs.split(",").forEach(function (o) { list.add(self.org(o)); });
        var f = list.size() == 1 ? Packages.kd.fi.bcm.business.model.FixedItem.newOne(model, s, fy, p, list.get(0))
            : Packages.kd.fi.bcm.business.model.FixedItem.newOne(model, s, fy, p);
        f.setOrgList(list);
        return f;
    },
    mcContext: function (orgs, scene) {
        var f = this.fixed(orgs, scene);
        return new Packages.kd.fi.bcm.business.allinone.model.McContext(f.getModel(), f.getScenario(), f.getFy(), f.getPeriod(), f.getOrgList());
    },
    // the merge-control records of MC01 in a scenario: org, currency and the statuses
    statuses: function (scene) {
        var rows = Q.query("bcm_mcstatus", "entity.number,currency.number,flowstatus,pcflowstatus,calculatestatus,convertstatus,checkstatus,archivestatus,versioned",
            [new QFilter("model", "=", L.valueOf(95000)), new QFilter("scenario", "=", L.valueOf(scenes[scene || "Actual"]))], "entity.number");
        var out = [];
        for (var i = 0; i < rows.size(); i++) {
            var r = rows.get(i);
            out.push(r.getString("entity.number") + " " + r.getString("currency.number") + ": flow " + r.getString("flowstatus")
                + " pcflow " + r.getString("pcflowstatus") + " calc " + r.getString("calculatestatus") + " convert " + r.getString("convertstatus")
                + " check " + r.getString("checkstatus") + " archive " + r.getString("archivestatus") + " versioned " + r.getBoolean("versioned"));
        }
        return out.join("\n");
    },
    // the progress records of MC01's runs, oldest first: task type, org, state and failures
    progress: function () {
        var rows = Q.query("bcm_mergeprogressentity", "id,tasktype,orgid,fstatus,orgleafcount,orgsubcount,failedlog",
            [new QFilter("issueid", "=", L.valueOf(95000))], "id");
        var out = [];
        for (var i = 0; i < rows.size(); i++) {
            var r = rows.get(i);
            var org = MR.findEntityMemberById(L.valueOf(95000), L.valueOf(r.getLong("orgid"))).getNumber();
            var log = String(r.getString("failedlog") || "").trim();
            out.push("task " + r.getString("tasktype") + " " + org + ": status " + r.getString("fstatus") + " leaves "
                + r.getInt("orgleafcount") + " groups " + r.getInt("orgsubcount") + (log ? " failed: " + log : ""));
        }
        return out.join("\n");
    },
    // a result box as text: each message, errors marked
    box: function (box) {
        var out = [box.isError() ? "error" : "success"];
        var list = box.getMessageList();
        for (var i = 0; i < list.size(); i++) { out.push("  " + list.get(i).getMessage()); }
        return out.join("\n");
    }
})
