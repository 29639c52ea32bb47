// The report shown in the editor's panel (bcm_chksettingrpt) sends the V() formula of a cell the
// user picked as message "addFormula" to the calculation-logic editor (run by the shell's
// "message" action, which gives the editor as view); the formula names every dimension, the run's
// context ones too.
var PI = Packages.kd.fi.bcm.formplugin.pageinteraction;
PI.PageInteraction.deliver(view, new PI.CommandParam("bcm_chksettingrpt", "bcm_bizrulelogicalcal", "addFormula",
    'V("E@E01","A@A101","FY@FY2021","P@M_M01","S@Actual","C@CNY","V@IRpt")'));
