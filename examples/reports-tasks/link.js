// K1: drilling through formula cells (LinkFormulaUtil): link.apply(type, formula) gives the pages the
// formula's service opens for the cell's formula (its calls sent with RT's FY2024, quarter Q_Q1
// and org E01; a quarter is sent as its closing month with the month range), printed one a line;
// and the floating link-query page of a cell.
var Util = Packages.kd.fi.bcm.formplugin.report.util.LinkFormulaUtil;
new java.util.function.BiFunction({
  apply: function (type, formula) {
    var comm = new java.util.HashMap();
    comm.put("model", java.lang.Long.valueOf(81000));
    comm.put("fy", "FY2024");
    comm.put("period", "Q_Q1");
    comm.put("org", "E01");
    var pages = Util.getLinkPageParam(String(type), java.util.Arrays.asList(String(formula)), comm);
    var out = new java.util.ArrayList();
    for (var i = 0; i < pages.size(); i++) {
      out.add(pages.get(i).toString());
    }
    if (pages.isEmpty()) {
      var ids = new java.util.HashMap();
      ids.put("Account", java.lang.Long.valueOf(81302));
      out.add(Util.getLinkQueryParameter(true, String(formula), null, "E01", "FY2024", "Q_Q1", ids).toString());
    }
    return out;
  }
});
