// A1: the enabled rules of RM01 (not the script libraries) run for E01 and E02 in FY2021 M_M01,
// as a caller of the rule engine hands them over: one parameter per org with the rules' ids and
// scripts and the members they run for. Prints the errors of the failed rules and the rules' logs.
var Q = Packages.kd.bos.servicehelper.QueryServiceHelper;
var QFilter = Packages.kd.bos.orm.query.QFilter;
var Pair = Packages.kd.fi.bcm.common.Pair;
var Long = java.lang.Long;
var BizRuleExecParam = Packages.kd.fi.bcm.computing.bizrule.BizRuleExecParam;
var RuleExecuteServiceHelper = Packages.kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
var ScriptDebugLogInfoUtil = Packages.kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;

var rules = Q.query("bcm_bizruleentity", "id,number,content",
    [new QFilter("model.number", "=", "RM01"), new QFilter("iscommon", "=", "0"), new QFilter("status", "=", "1")], "number");
var orgs = {E01: 9203, E02: 9204};
var params = new java.util.ArrayList();
var ruleIds = new java.util.ArrayList();
for (var org in orgs) {
    var p = new BizRuleExecParam("RM01");
    p.addCommonParamPair("Entity", Long.valueOf(orgs[org]), org);
    p.addCommonParamPair("Year", Long.valueOf(9403), "FY2021");
    p.addCommonParamPair("Period", Long.valueOf(9452), "M_M01");
    p.addCommonParamPair("Scenario", Long.valueOf(9462), "Actual");
    p.addCommonParamPair("Currency", Long.valueOf(9472), "CNY");
    p.addCommonParamPair("Process", Long.valueOf(9482), "IRpt");
    for (var i = 0; i < rules.size(); i++) {
        p.addBizRuleList(Pair.onePair(Long.valueOf(rules.get(i).getLong("id")), rules.get(i).getString("content")));
    }
    params.add(p);
}
for (var i = 0; i < rules.size(); i++) {
    ruleIds.add(Long.valueOf(rules.get(i).getLong("id")));
}
var errors = RuleExecuteServiceHelper.excuteScript4ReportParams("RM01", params,
    Packages.kd.fi.bcm.common.enums.ApplicationTypeEnum.CM, true);
out.println("failed rules: " + errors.size());
var it = errors.entrySet().iterator();
while (it.hasNext()) {
    var e = it.next();
    out.println("rule " + e.getKey() + ": " + String(e.getValue()).replace(/\r?\n/g, " | "));
}
out.print(ScriptDebugLogInfoUtil.formatBizLogInfo("RM01 FY2021 M_M01", ruleIds));
