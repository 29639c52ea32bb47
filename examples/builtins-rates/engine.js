// A rule engine on BM01's cube with the outline kept before (variable "outline").
var RuleExecuteServiceHelper = Packages.kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
new Packages.kd.fi.bcm.computing.ComputingEngine(RuleExecuteServiceHelper.getOlapConnection("BM01"), outline)
