// B3: the script of the configured rule CR10 (its debug field) as the logic editor saved it, run on RM01's cube for E01
// and E02 in FY2021 M_M01 (Actual, CNY, IRpt), as a caller of the rule engine hands it over.
var Q = Packages.kd.bos.servicehelper.QueryServiceHelper;
var QFilter = Packages.kd.bos.orm.query.QFilter;
var Pair = Packages.kd.fi.bcm.common.Pair;
var Long = java.lang.Long;
var BizRuleExecParam = Packages.kd.fi.bcm.computing.bizrule.BizRuleExecParam;

var rule = Q.queryOne("bcm_bizruleentity", "id,debug", [new QFilter("number", "=", "CR10")]);
var params = new java.util.ArrayList();
[["E01", 9203], ["E02", 9204]].forEach(function (org) {
    var p = new BizRuleExecParam("RM01");
    p.addCommonParamPair("Entity", Long.valueOf(org[1]), org[0]);
    p.addCommonParamPair("Year", Long.valueOf(9403), "FY2021");
    p.addCommonParamPair("Period", Long.valueOf(9452), "M_M01");
    p.addCommonParamPair("Scenario", Long.valueOf(9462), "Actual");
    p.addCommonParamPair("Currency", Long.valueOf(9472), "CNY");
    p.addCommonParamPair("Process", Long.valueOf(9482), "IRpt");
    p.addBizRuleList(Pair.onePair(Long.valueOf(rule.getLong("id")), rule.getString("debug")));
    params.add(p);
});
params
