// The parameters of a rule run, as a caller of the rule engine hands them over: one per org (E01,
// E02) with the members the rules run for (FY2021 M_M01, Actual, CNY, IRpt) and the ids and
// scripts of the model's enabled rules (not its script libraries), in the order of their numbers.
var Q = Packages.kd.bos.servicehelper.QueryServiceHelper;
var QFilter = Packages.kd.bos.orm.query.QFilter;
var Pair = Packages.kd.fi.bcm.common.Pair;
var Long = java.lang.Long;
var BizRuleExecParam = Packages.kd.fi.bcm.computing.bizrule.BizRuleExecParam;

var rules = Q.query("bcm_bizruleentity", "id,content",
    [new QFilter("model.number", "=", "RM01"), new QFilter("iscommon", "=", "0"), new QFilter("status", "=", "1")], "number");
var orgs = [["E01", 9203], ["E02", 9204]];
var params = new java.util.ArrayList();
orgs.forEach(function (org) {
    var p = new BizRuleExecParam("RM01");
    p.addCommonParamPair("Entity", Long.valueOf(org[1]), org[0]);
    p.addCommonParamPair("Year", Long.valueOf(9403), "FY2021");
    p.addCommonParamPair("Period", Long.valueOf(9452), "M_M01");
    p.addCommonParamPair("Scenario", Long.valueOf(9462), "Actual");
    p.addCommonParamPair("Currency", Long.valueOf(9472), "CNY");
    p.addCommonParamPair("Process", Long.valueOf(9482), "IRpt");
    for (var i = 0; i < rules.size(); i++) {
        p.addBizRuleList(Pair.onePair(Long.valueOf(rules.get(i).getLong("id")), rules.get(i).getString("content")));
    }
    params.add(p);
});
params
