// H3 data versioning in the version scenario V1 (quoting Actual): E01 and E02 versioned with their
// data copied from Actual; E01 again (nothing left to version); E01 in Actual (no version scenario:
// refused); E02's version cancelled; the statuses and the cells in V1
function v1Cells() {
    var Csl = Packages.kd.fi.bcm.business.allinone.service.csl.CslCalculator;
    var filters = new java.util.LinkedHashMap();
    var v1 = java.lang.reflect.Array.newInstance(java.lang.String, 1);
    v1[0] = "V1";
    filters.put("Scenario", v1);
    var dims = Csl.dimensions(95000);
    var out = [];
    Csl.read("MC01", dims, filters).forEach(function (key, value) { out.push("V1 " + key + " = " + value); });
    return out.sort().join("\n");
}
function data(copy) {
    var m = new java.util.HashMap();
    m.put("includeOption", "1");
    m.put("iscopy", java.lang.Boolean.valueOf(copy));
    return m;
}
["version E01,E02: " + mc.box(mc.service.versioned(mc.fixed("E01,E02", "V1"), data(true))),
 "version E01 again: " + mc.box(mc.service.versioned(mc.fixed("E01", "V1"), data(false))),
 "version E01 in Actual: " + mc.box(mc.service.versioned(mc.fixed("E01", "Actual"), data(false))),
 "cancel E02: " + mc.box(mc.service.cancelVersioned(mc.fixed("E02", "V1"), data(false))),
 mc.statuses("V1"),
 v1Cells()].join("\n")
