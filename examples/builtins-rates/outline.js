// The outline (member tree) of BM01, as a caller of the rule engine makes it.
var RuleExecuteServiceHelper = Packages.kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
Packages.kd.fi.bcm.computing.datasource.Outline.create(RuleExecuteServiceHelper.getOlapConnection("BM01"))
