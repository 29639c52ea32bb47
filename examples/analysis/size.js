// J3 the size check of an analytics solution: the orgs E01, E02 and the three months on the
// columns of a sheet of 1000 rows (250 used columns elsewhere): 1000 x 6 is within the limit,
// 1000 x 250 x 6 is not, unless the request is a double click (the thread cache says so).
var Helper = Packages.kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
var Reader = Packages.kd.fi.bcm.common.cache.MemberReader;
function members(dim, numbers) {
  var list = new java.util.ArrayList();
  numbers.forEach(function (n) { list.add(Reader.findMemberByNumber("FA01", dim, n)); });
  return list;
}
var dims = java.lang.reflect.Array.newInstance(java.util.List, 2);
dims[0] = members("Entity", ["E01", "E02"]);
dims[1] = members("Period", ["M_M01", "M_M02", "M_M03"]);
var sheet = new Packages.kd.fi.bcm.spread.domain.view.Sheet();
sheet.getCell(999, 3);
var lines = ["1000 rows x 6 combinations: too large=" + Helper.checkSheetSize(dims, sheet, true)];
sheet.getCell(39999, 3);
lines.push("40000 rows x 6 combinations: too large=" + Helper.checkSheetSize(dims, sheet, true));
lines.push("4 columns x 6 combinations across: too large=" + Helper.checkSheetSize(dims, sheet, false));
Packages.kd.bos.cache.ThreadCache.put("isDoubleClick", true);
lines.push("40000 rows x 6 on a double click: too large=" + Helper.checkSheetSize(dims, sheet, true));
lines.join("\n");
