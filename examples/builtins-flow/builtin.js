// The rule engine's built-ins (ScriptBuiltin) as a Java caller holds them, outside a script run: on
// BM01's cube with the context of the arguments kept before (variable "e01").
var RuleExecuteServiceHelper = Packages.kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
outline.setComputingContext(e01.get("ctx"));
new Packages.kd.fi.bcm.computing.ScriptBuiltin(RuleExecuteServiceHelper.getOlapConnection("BM01"), e01, outline)
