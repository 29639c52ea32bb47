// H1 the merge-control list of G01 (itself and every org below it): each org's statuses as the
// list shows them (calculation, conversion, flows, archive, check result, merged or not, merge
// data source, unaudited adjustments)
var t = new Packages.kd.bos.entity.EntryType("bcm_mergecontrolentry");
var props = mc.service.getProperties(null);
for (var i = 0; i < props.size(); i++) {
    t.addProperty(new Packages.kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(props.get(i), props.get(i), java.lang.Object));
}
var rows = mc.service.queryMergeControlEntity(mc.fixed("G01"), mc.org("G01").getId(), t, "show_table", true, "erpt");
var out = [];
for (var i = 0; i < rows.size(); i++) {
    var r = rows.get(i);
    out.push(r.get("number") + ": calc " + r.get("calculatestatus") + " convert " + r.get("pccalculatestatus") + " flow " + r.get("flowstatus")
        + " pcflow " + r.get("pcflowstatus") + " archive " + r.get("archivestatus") + " check " + r.get("chkstatus") + " merged " + r.get("ismerge")
        + " source " + r.get("mergedatasource") + " scene " + r.get("scenename"));
}
out.join("\n")
