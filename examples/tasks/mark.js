// Special cells of a template's sheet: a floating area A3:D8 (its base point floated to A3:D5),
// an extension area F2:G6 whose columns extend (head cells naming the extension fields Qty and
// Price) and a sequence area J2:L9 listing adjustments; marked on a form of the template editor,
// then the layout changes (the sequence area moves to J4:L9) and the marks are drawn again (the old
// ones cleared first). Prints the client calls each step sends.
var PI = Packages.kd.fi.bcm.spread.domain.view.builder.PositionInfo;
var BP = Packages.kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
var MSC = Packages.kd.fi.bcm.formplugin.util.MarkSpecialCell;
function spread(seqRange) {
  var sm = new Packages.kd.fi.bcm.spread.domain.view.SpreadManager("Sheet1", null);
  var sheet = sm.getBook().getSheet(0);
  var p1 = new PI("A3:D8");
  var b = new BP("A3");
  b.setDynaRange("A3:D5");
  p1.getBasePoints().add(b);
  var p2 = new PI("F2:G6");
  p2.setExtendInfo(new PI.ExtendInfo(true));
  sheet.getCell(1, 5).setUserObject("number", "Qty");
  sheet.getCell(1, 6).setUserObject("number", "Price");
  sheet.getCell(1, 6).setValue("单价(元)");
  var p3 = new PI(seqRange);
  p3.setSequenceInfo(new PI.SequenceInfo("bcm_rptadjust"));
  sheet.getCell(3, 9).setFormula("SUM(A1:A2)");
  sm.getAreaManager().getPostionInfoSet().add(p1);
  sm.getAreaManager().getPostionInfoSet().add(p2);
  sm.getAreaManager().getPostionInfoSet().add(p3);
  return sm;
}
var fp = new Packages.kd.bos.form.FormShowParameter();
fp.setFormId("bcm_templateedit");
var view = Packages.kd.bos.mvc.form.FormView.open(fp, new java.util.ArrayList(), null);
var cache = view.getPageCache();
var printed = 0;
function show(from) {
  var actions = view.getClientActions();
  for (var i = from; i < actions.size(); i++) {
    out.println(actions.get(i));
  }
  return actions.size();
}
cache.put("KEY_MODEL_ID", "10");
var first = spread("J2:L9");
out.println("-- mark all special cells of the sheet");
MSC.dealSpecialCells(10, view, first, "spreadap", true);
printed = show(printed);
out.println("-- the layout changed: old marks cleared, new ones drawn");
MSC.cacheOldFloat(cache, first);
MSC.drawMarkPoint(cache, view, spread("J4:L9"), "spreadap");
printed = show(printed);
out.println("-- the floating area's border cleared");
MSC.clearAreaMarkPoint(first.getAreaManager().getPostionInfoSet().iterator().next(), view, "spreadap");
printed = show(printed);
"snapshot kept: " + (cache.get("oldspread") != null)
