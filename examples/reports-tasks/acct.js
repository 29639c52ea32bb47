// K4: the external formula acct computed by the general ledger's formula service (the stand-in
// answers from t_gl_acctbalance). acct.apply(org, period) computes, for the org (in its own
// currency) in RT's FY2024 and the period, the opening balance, the debit, the closing balance and
// a kind the ledger does not know, as a report's cells would (parsed by ExpressParser); the value
// lists each formula with its value (or its error) and the request the service got.
var Long = java.lang.Long;
var MemberReader = Packages.kd.fi.bcm.common.cache.MemberReader;
var Dispatch = Packages.kd.bos.servicehelper.DispatchServiceHelper;
new java.util.function.BiFunction({
  apply: function (org, period) {
    var periodNode = MemberReader.findPeriodMemberByNum("RT", String(period));
    var ctx = new Packages.kd.fi.bcm.business.formula.calculate.ctx.CalContext("RT", Long.valueOf(81000), Long.valueOf(81402),
        Long.valueOf(periodNode.getId()), Long.valueOf(81462));
    ctx.setOrg(String(org));
    ctx.setCurrency(MemberReader.findEntityMemberByNum("RT", String(org)).getCurrency());
    ctx.setProperty("isSupportScopePeriod", java.lang.Boolean.TRUE);
    var parser = new Packages.kd.fi.bcm.business.formula.express.ExpressParser();
    var formulas = new java.util.ArrayList();
    var texts = ['acct("1001","QC")', 'acct("1001","JF")', 'acct("1001","QM")', 'acct("1001","YE")'];
    for (var i = 0; i < texts.length; i++) {
      formulas.addAll(parser.parse(texts[i], null).p2);
    }
    Dispatch.clearCalls();
    new Packages.kd.fi.bcm.business.formula.calculate.external.ExternalFormulaCalculate().calculate(ctx, formulas);
    var out = new java.util.LinkedHashMap();
    for (var j = 0; j < formulas.size(); j++) {
      var f = formulas.get(j);
      var v = f.getValue();
      out.put(texts[j], v instanceof java.lang.Exception ? "error: " + v.getMessage() : v);
    }
    var calls = Dispatch.getCalls();
    out.put("commParam", Packages.com.alibaba.fastjson.JSON.parseObject(calls.get(0).getArgs().get(0)).get("commParam"));
    return out;
  }
});
