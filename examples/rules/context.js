// The arguments of a script run with a context, on the outline kept before: E01 in FY2021, Actual,
// CNY, IRpt, in the period kept as variable "period" (M_M01 when none is kept).
var BizRuleExecParam = Packages.kd.fi.bcm.computing.bizrule.BizRuleExecParam;
var ComputingContext = Packages.kd.fi.bcm.computing.ComputingContext;
var RuleExecuteServiceHelper = Packages.kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
var Long = java.lang.Long;

var periodNumber = typeof period === "undefined" ? "M_M01" : String(period);
var p = new BizRuleExecParam("RM01");
p.addCommonParamPair("Entity", Long.valueOf(9203), "E01");
p.addCommonParamPair("Year", Long.valueOf(9403), "FY2021");
p.addCommonParamPair("Period", Long.valueOf(periodNumber == "M_M02" ? 9453 : 9452), periodNumber);
p.addCommonParamPair("Scenario", Long.valueOf(9462), "Actual");
p.addCommonParamPair("Currency", Long.valueOf(9472), "CNY");
p.addCommonParamPair("Process", Long.valueOf(9482), "IRpt");
var args = new java.util.HashMap();
args.put("ctx", ComputingContext.create(RuleExecuteServiceHelper.getOlapConnection("RM01"), outline, p.getCommonParam()));
args.put("outline", outline);
args
