// The arguments of a script run on BM01 with a context: the org kept as variable "flowOrg" (E01 when
// none is kept) and the process kept as "flowProcess" (IRpt when none is kept), in FY2021 January,
// Actual, CNY, ICNone, Extends.
var BizRuleExecParam = Packages.kd.fi.bcm.computing.bizrule.BizRuleExecParam;
var ComputingContext = Packages.kd.fi.bcm.computing.ComputingContext;
var RuleExecuteServiceHelper = Packages.kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
var Long = java.lang.Long;

var orgNumber = typeof flowOrg === "undefined" ? "E01" : String(flowOrg);
var processNumber = typeof flowProcess === "undefined" ? "IRpt" : String(flowProcess);
var orgIds = {G01: 19202, E01: 19203, E02: 19204};
var p = new BizRuleExecParam("BM01");
p.addCommonParamPair("Entity", Long.valueOf(orgIds[orgNumber]), orgNumber);
p.addCommonParamPair("Year", Long.valueOf(19403), "FY2021");
p.addCommonParamPair("Period", Long.valueOf(19452), "M_M01");
p.addCommonParamPair("Scenario", Long.valueOf(19462), "Actual");
p.addCommonParamPair("Currency", Long.valueOf(19472), "CNY");
p.addCommonParamPair("Process", Long.valueOf(processNumber == "ADJ" ? 19921 : 19482), processNumber);
p.addCommonParamPair("InternalCompany", Long.valueOf(19604), "ICNone");
p.addCommonParamPair("Extends", Long.valueOf(19801), "Extends");
var args = new java.util.HashMap();
args.put("ctx", ComputingContext.create(RuleExecuteServiceHelper.getOlapConnection("BM01"), outline, p.getCommonParam()));
args.put("outline", outline);
args
