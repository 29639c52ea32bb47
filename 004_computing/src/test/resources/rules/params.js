// The example's rule run (../../../../examples/rules/params.js) for 004_computing's own tests,
// which run without the business module: the currency is an external member of the run (so the
// business check of a run with a full context is not asked) and the rules are those that do not
// need the scenario's decimals of the context's currency: R01, R02, R04 and R05.
var Q = Packages.kd.bos.servicehelper.QueryServiceHelper;
var QFilter = Packages.kd.bos.orm.query.QFilter;
var Pair = Packages.kd.fi.bcm.common.Pair;
var Long = java.lang.Long;
var BizRuleExecParam = Packages.kd.fi.bcm.computing.bizrule.BizRuleExecParam;

var rules = Q.query("bcm_bizruleentity", "id,content",
    [new QFilter("model.number", "=", "RM01"), new QFilter("number", "in", ["R01", "R02", "R04", "R05"])], "number");
var params = new java.util.ArrayList();
[["E01", 9203], ["E02", 9204]].forEach(function (org) {
    var p = new BizRuleExecParam("RM01");
    p.addCommonParamPair("Entity", Long.valueOf(org[1]), org[0]);
    p.addCommonParamPair("Year", Long.valueOf(9403), "FY2021");
    p.addCommonParamPair("Period", Long.valueOf(9452), "M_M01");
    p.addCommonParamPair("Scenario", Long.valueOf(9462), "Actual");
    p.addCommonParamPair("Process", Long.valueOf(9482), "IRpt");
    p.addExternalCommParams("Currency", "CNY");
    for (var i = 0; i < rules.size(); i++) {
        p.addBizRuleList(Pair.onePair(Long.valueOf(rules.get(i).getLong("id")), rules.get(i).getString("content")));
    }
    params.add(p);
});
params
