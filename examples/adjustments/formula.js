// a calculation line of an adjustment template: its formula's ACCT(account) calls are rewritten by a
// handler that puts in the line's amount of the account (here: 120 for 1001, else 0)
var H = Packages.kd.fi.bcm.business.adjust.formula.handler.AbstractFormulaHandler;
var handler = new JavaAdapter(H, {
  getName: function() { return "ACCT"; },
  dealFormula: function(ctx, expr, line) {
    if (this.isBlank(expr.getParams().get(0))) {
      return this.parseFormula("0");
    }
    var account = this.handelParam(expr.getParams().get(0));
    return this.parseFormula(account == line.getMember("Account") ? "120" : "0");
  }
});
Packages.kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper.register(handler);
var members = new java.util.HashMap();
members.put("Account", "1001");
var line = new Packages.kd.fi.bcm.business.adjust.model.CalcLine(3, "=ACCT(\"1001\")*0.5+ACCT(\"2001\")-ROUND(ACCT(\"1001\"),0)", members);
var ctx = new Packages.kd.fi.bcm.business.adjust.operation.AdjustOperationContext(30, 31902, 32002, 32102);
var P = Packages.kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
var rewritten = Packages.kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper.parseExpress(ctx, P.parse(line.getFormula()), line);
line.getFormula() + "  ->  =" + rewritten
