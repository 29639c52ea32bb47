// K4 formulas computed on RP in FY2024 month 3 (the context's current year and period); the
// context also carries a row "R" of a table (its columns SY, SP) that Pn can name as R@SY, R@SP.
// Prints each formula with its value or the reason it has none.
var CalContext = Packages.kd.fi.bcm.business.formula.calculate.ctx.CalContext;
var Long = java.lang.Long;
var ctx = new CalContext("RP", Long.valueOf(70001), Long.valueOf(75003), Long.valueOf(76004), Long.valueOf(0));
var row = new java.util.HashMap();
row.put("SY", "FY2023");
row.put("SP", "M_M11");
ctx.setProperty("R", row);

function show(list) {
  var s = "";
  for (var i = 0; i < list.size(); i++) {
    var f = list.get(i);
    s += f + " = " + (f.getExceptionMsg() != null ? "error: " + f.getExceptionMsg() : f.getValue()) + "\n";
  }
  return s;
}

var pn = new java.util.ArrayList();
pn.add(Packages.kd.fi.bcm.business.formula.model.PnFormula.parse("Pn(startYear,startPeriod,currentYear,currentPeriod)"));
pn.add(Packages.kd.fi.bcm.business.formula.model.PnFormula.parse("Pn(R@SY,R@SP,currentYear,currentPeriod)"));
pn.add(Packages.kd.fi.bcm.business.formula.model.PnFormula.parse("Pn(currentYear,currentPeriod,R@SY,R@SP)"));
pn.add(Packages.kd.fi.bcm.business.formula.model.PnFormula.parse("Pn(nextYear,currentPeriod,currentYear,currentPeriod)"));
var out = show(new Packages.kd.fi.bcm.business.formula.calculate.PnCalculate().calculate(ctx, pn));

var G = Packages.kd.fi.bcm.business.formula.model.GetDimAttrFormula;
var ga = new java.util.ArrayList();
ga.add(G.parse("GetDimAttr('E.E01','EC_Code')"));
ga.add(G.parse("GetDimAttr('E.E02','EC_Name')"));
ga.add(G.parse("GetDimAttr('A.1001','AccType')"));
ga.add(G.parse("GetDimAttr('A.2001','AccDirect')"));
ga.add(G.parse("GetDimAttr('A.2001','AccExRate')"));
ga.add(G.parse("GetDimAttr('E.E02','North')"));
ga.add(G.parse("GetDimAttr('X.E01','EC_Code')"));
ga.add(G.parse("GetDimAttr('E.E09','EC_Code')"));
// without a member the member of the formula's own cell is taken
var own = G.parse("GetDimAttr('E','EC_Code')");
var cell = new java.util.HashMap();
cell.put("Entity", "E02");
own.setDim2MemMap(cell);
ga.add(own);
out += show(new Packages.kd.fi.bcm.business.formula.calculate.GetDimAttrCalculate().calculate(ctx, ga));

var N = Packages.kd.fi.bcm.business.formula.model.Formula;
var nv = new java.util.ArrayList();
nv.add(new N("NUMBERVALUE", N.parseParams("NUMBERVALUE(B2)")));
nv.add(new N("NUMBERVALUE", N.parseParams("NUMBERVALUE(B3)")));
nv.add(new N("NUMBERVALUE", N.parseParams("NUMBERVALUE('12.5%%')")));
nv.add(new N("NUMBERVALUE", N.parseParams("NUMBERVALUE(B2:B3)")));
nv.add(new N("NUMBERVALUE", N.parseParams("NUMBERVALUE('1.2.3')")));
nv.add(new N("NUMBERVALUE", N.parseParams("NUMBERVALUE(B4)")));
nv.add(new N("NUMBERVALUE", N.parseParams("NUMBERVALUE()")));
var cells = new java.util.HashMap();
cells.put("B2", " 1 234.5 ");
cells.put("B3", "7%");
cells.put("B4", "12a");
new Packages.kd.fi.bcm.business.formula.calculate.excelformula.NUMBERVALUECalculate().calculate(nv, cells);
out += show(nv);
out
