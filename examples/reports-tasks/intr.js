// K5: the inner-trade merge table of G01 in RT's FY2024 January, Actual, from the template ITR01
// (IntrMergeService.generate): intr.apply(template, mode) gives the merge rows (F7 fields as
// number and name unless mode is "smart"); with mode "report" the table made by a smart merge is
// then taken by the dynamic report of template ITR02 (81770), which recomputes its formulas on it
// (caculate4CslReport). Amounts are shown without trailing zeros. A template given as ID:PERIOD
// merges that month instead of January.
var Pair = Packages.kd.fi.bcm.common.Pair;
var Long = java.lang.Long;
function context(template, smart) {
    var parts = String(template).split(":");
    template = parts[0];
    var period = Packages.kd.fi.bcm.common.cache.MemberReader.findPeriodMemberByNum("RT", parts.length > 1 ? parts[1] : "M_M01");
    var param = new Packages.kd.fi.bcm.business.innertrade.model.IntrMergeParam(Pair.onePair(Long.valueOf(81000), "RT"),
        Pair.onePair(Long.valueOf(81462), "Actual"), Pair.onePair(Long.valueOf(81402), "FY2024"), Pair.onePair(Long.valueOf(period.getId()), period.getNumber()),
        Packages.kd.fi.bcm.common.Tuple.create(Long.valueOf(81202), "G01", "Entity!G01"), Long.valueOf(template).longValue());
    param.setSmartMerge(smart);
    return new Packages.kd.fi.bcm.business.innertrade.model.IntrMergeContext(param);
}
new java.util.function.BiFunction({
  apply: function (template, mode) {
    var ctx = context(template, String(mode) != "normal");
    var service = new Packages.kd.fi.bcm.business.innertrade.report.IntrMergeService(ctx);
    var result = service.generate();
    if (String(mode) == "report") {
      var report = new Packages.kd.fi.bcm.business.innertrade.report.IntrMergeService(context(81770, false));
      report.setMergeTable(result.getTable());
      result = report.caculate4CslReport();
    }
    var rows = new java.util.ArrayList();
    var it = result.getTable().getRows().iterator();
    while (it.hasNext()) {
      var r = it.next();
      var shown = new java.util.TreeMap();
      var e = r.getData().entrySet().iterator();
      while (e.hasNext()) {
        var kv = e.next();
        var v = kv.getValue();
        shown.put(kv.getKey(), v == null ? null : v instanceof java.math.BigDecimal ? v.stripTrailingZeros().toPlainString() : String(v));
      }
      rows.add((r.isDiffRow() ? "diff " : "") + shown);
    }
    return rows;
  }
});
