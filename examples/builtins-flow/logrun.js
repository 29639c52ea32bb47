// A8 a run of the rules R22 and R23 for E01 (FY2021 January) in debug mode (setting bcm.debug): the
// engine keeps each rule's lines and, for a rule that took a second or more, its time and the
// profile of the engine's calls; then the rules' log as the run's caller formats and collects it.
// Prints the errors of the run (none), a rule's lines and the log.
var Q = Packages.kd.bos.servicehelper.QueryServiceHelper;
var QFilter = Packages.kd.bos.orm.query.QFilter;
var Pair = Packages.kd.fi.bcm.common.Pair;
var Long = java.lang.Long;
var BizRuleExecParam = Packages.kd.fi.bcm.computing.bizrule.BizRuleExecParam;
var RuleExecuteServiceHelper = Packages.kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
var ScriptDebugLogInfoUtil = Packages.kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;

var p = new BizRuleExecParam("BM01");
p.addCommonParamPair("Entity", Long.valueOf(19203), "E01");
p.addCommonParamPair("Year", Long.valueOf(19403), "FY2021");
p.addCommonParamPair("Period", Long.valueOf(19452), "M_M01");
p.addCommonParamPair("Scenario", Long.valueOf(19462), "Actual");
p.addCommonParamPair("Currency", Long.valueOf(19472), "CNY");
p.addCommonParamPair("Process", Long.valueOf(19482), "IRpt");
p.addCommonParamPair("InternalCompany", Long.valueOf(19604), "ICNone");
p.addCommonParamPair("Extends", Long.valueOf(19801), "Extends");
var ids = java.lang.reflect.Array.newInstance(java.lang.Long, 2);
ids[0] = 19932;
ids[1] = 19933;
ids = java.util.Arrays.asList(ids);
for (var i = 0; i < ids.size(); i++) {
    var rule = Q.queryOne("bcm_bizruleentity", "content", [new QFilter("id", "=", ids.get(i))]);
    p.addBizRuleList(Pair.onePair(ids.get(i), rule.getString("content")));
}
var params = new java.util.ArrayList();
params.add(p);
java.lang.System.setProperty("bcm.debug", "true");
try {
    var errors = RuleExecuteServiceHelper.excuteScript4ReportParams("BM01", params,
        Packages.kd.fi.bcm.common.enums.ApplicationTypeEnum.CM, true);
    out.println("errors: " + errors);
    // the lines R22 wrote, its debug line among them (for its author while debugging)
    out.println("R22 wrote: " + ScriptDebugLogInfoUtil.getLogInfoByBizRuleId("19932"));
    // the run's log (debug lines left out), collected with a line of the caller's and handed over
    ScriptDebugLogInfoUtil.collectLog2Cache("flow.log", ScriptDebugLogInfoUtil.formatBizLogInfo("E01 FY2021 M_M01", ids));
    ScriptDebugLogInfoUtil.collectLog2Cache("flow.log", "E01 done\n");
    out.print(ScriptDebugLogInfoUtil.getCollectLogs("flow.log"));
    ScriptDebugLogInfoUtil.removeCollectLogs("flow.log");
    // the rules' lines are handed over once: formatted again the log is empty, as is the collection
    out.println("again: [" + ScriptDebugLogInfoUtil.formatBizLogInfo("E01 FY2021 M_M01", ids) + "], collected: ["
        + ScriptDebugLogInfoUtil.getCollectLogs("flow.log") + "]");
} finally {
    java.lang.System.clearProperty("bcm.debug");
}
