// H1 pre-checks: G01 may be consolidated (no message); a calculation of G01 and E01 is refused
// (only leaf orgs are calculated)
var Op = Packages.kd.fi.bcm.common.enums.log.OpItemEnum;
"merge G01: " + mc.box(mc.service.checkMerge(mc.fixed("G01"), Op.EXEC_CALCULATE))
    + "\ncalculate G01,E01: " + mc.box(mc.service.checkCalculate(mc.fixed("G01,E01"), Op.EXEC_CALCULATE))
