// H3 approval permissions: E01 is in the permission class PC01, whose approvers (the user) hold
// step S01 (sort 10): the user may act on E01's flow below S01, not at it; E02 has no class
// (anyone may); the permission classes of the orgs and the check of S01 on E01
var L = java.lang.Long;
var perms = mc.service.getApprPerm(95000, new java.util.HashSet(java.util.Arrays.asList("E01", "E02")));
["E01 at sort 5: " + mc.service.hasStepAuth(95000, L.valueOf(1), 5, mc.org("E01").getId()),
 "E01 at sort 10: " + mc.service.hasStepAuth(95000, L.valueOf(1), 10, mc.org("E01").getId()),
 "E02 at sort 10: " + mc.service.hasStepAuth(95000, L.valueOf(1), 10, mc.org("E02").getId()),
 "E01 may approve S01: " + mc.service.checkApprPerm(perms, "E01", L.valueOf(95811)),
 "E01 may approve S98: " + mc.service.checkApprPerm(perms, "E01", L.valueOf(95812)),
 "E02 may approve S98: " + mc.service.checkApprPerm(perms, "E02", L.valueOf(95812))].join("\n")
