// H3 merge-flow stages (own currency): G01 submitted alone (refused: orgs below it are not
// submitted), E01 started and raised to step S01, G01 submitted with every org below it, G01
// submitted again (refused), E01 sent back (refused: G01 is submitted), G01 sent back; the
// pre-check of a consolidation of a submitted org
var Op = Packages.kd.fi.bcm.common.enums.log.OpItemEnum;
function stage(orgs, op, withChildren, step) {
    var m = new java.util.HashMap();
    m.put("stageoptype", op);
    m.put("isEc", "EC");
    m.put("opinion", "ok");
    if (withChildren) { m.put("includeson", "1"); }
    if (step) { m.put("stepid", java.lang.Long.valueOf(step)); }
    return mc.box(mc.service.stageOp(mc.fixed(orgs), m));
}
["submit G01: " + stage("G01", "C"),
 "start E01: " + stage("E01", "A"),
 "raise E01 to S01: " + stage("E01", "B", false, 95811),
 "submit G01 with the orgs below: " + stage("G01", "C", true),
 "submit G01 again: " + stage("G01", "C"),
 "merge check of G01: " + mc.box(mc.service.checkMerge(mc.fixed("G01"), Op.EXEC_CALCULATE)),
 "send back E01: " + stage("E01", "H"),
 "send back G01: " + stage("G01", "H")].join("\n")
