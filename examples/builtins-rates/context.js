// The arguments of a script run on BM01 with a context: FY2021, Actual, CNY, ICNone, EndingBalance, Extends and
// the org, process and period of the text kept before as variable "spec" ("org=G11,proc=RAdj,
// period=M_M02"; E01, IRpt and M_M01 when not named); the rule runs as an invest-only rule, or as
// the execute type the text names (type=EQUITY_ONLY).
var BizRuleExecParam = Packages.kd.fi.bcm.computing.bizrule.BizRuleExecParam;
var ComputingContext = Packages.kd.fi.bcm.computing.ComputingContext;
var RuleExecuteServiceHelper = Packages.kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
var MemberReader = Packages.kd.fi.bcm.common.cache.MemberReader;
var ExecuteType = Packages.kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;

function member(dim, number) {
    return java.lang.Long.valueOf(MemberReader.findMemberByNumber("BM01", dim, number).getId());
}
var given = {};
String(typeof spec === "undefined" ? "" : spec).split(",").forEach(function (kv) {
    if (kv.indexOf("=") > 0) {
        given[kv.split("=")[0].trim()] = kv.split("=")[1].trim();
    }
});
var members = {
    Entity: given.org || "E01",
    Year: "FY2021",
    Period: given.period || "M_M01",
    Scenario: "Actual",
    Currency: "CNY",
    Process: given.proc || "IRpt",
    InternalCompany: "ICNone",
    ChangeType: "EndingBalance",
    Extends: "Extends"
};
var p = new BizRuleExecParam("BM01");
for (var dim in members) {
    p.addCommonParamPair(dim, member(dim, members[dim]), members[dim]);
}
var args = new java.util.HashMap();
args.put("ctx", ComputingContext.create(RuleExecuteServiceHelper.getOlapConnection("BM01"), outline, p.getCommonParam()));
args.put("outline", outline);
args.put("executeType", ExecuteType.valueOf(given.type || "INVEST_ONLY"));
args
