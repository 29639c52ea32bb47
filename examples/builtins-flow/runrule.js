// A4 runRule by a Java caller of the built-ins kept as "builtin" (E01's context): R21 doubles E01's
// A102; the disabled R24 and R99 (no such rule) are left. Prints A102 before and after each.
var ScopeInfo = Packages.kd.fi.bcm.computing.ScopeInfo;
var a102 = function () {
    return engine.execute("v('A@A102')", e01);
};
var lines = ["A102 " + a102()];
["R21", "R24", "R99"].forEach(function (rule) {
    builtin.runRule(ScopeInfo.parserScopeExpr("Account@A102", "BM01"), rule);
    lines.push(rule + " -> " + a102());
});
lines.join("; ")
