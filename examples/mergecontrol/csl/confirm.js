// H2 the check-up of E01 and E02 confirmed; confirmed again (refused: already confirmed); E02's
// confirmation taken back
var Pair = Packages.kd.fi.bcm.common.Pair;
function orgs(list) {
    var m = new java.util.HashMap();
    list.forEach(function (o) { m.put(mc.org(o).getId(), Pair.onePair(o, o)); });
    return m;
}
var f = mc.fixed("E01,E02");
["confirm: " + mc.box(mc.service.updateCheckStatus(f, orgs(["E01", "E02"]), true, false)),
 "confirm again: " + mc.box(mc.service.updateCheckStatus(f, orgs(["E01", "E02"]), true, false)),
 "take back E02: " + mc.box(mc.service.updateCheckStatus(f, orgs(["E02"]), false, false))].join("\n")
