// The report shown in the editor's panel sends message "addExtendFormula": the XDMCOLLECT settings
// of an extension data model, which it names by number (LOAN, its field AMOUNT).
var PI = Packages.kd.fi.bcm.formplugin.pageinteraction;
var settings = new java.util.HashMap();
settings.put("extendsmodel", "LOAN");
settings.put("extendsfield", "AMOUNT");
PI.PageInteraction.deliver(view, new PI.CommandParam("bcm_chksettingrpt", "bcm_bizrulelogicalcal", "addExtendFormula", settings));
