// B6: run records made for BR01 and BR03 of RM01 (BizRuleUtil.createExecRecord); the value is the
// number of records saved.
var ids = java.lang.reflect.Array.newInstance(java.lang.Object, 2);
ids[0] = java.lang.Long.valueOf(9801);
ids[1] = java.lang.Long.valueOf(9803);
Packages.kd.fi.bcm.business.bizrule.BizRuleUtil.createExecRecord(ids, java.lang.Long.valueOf(9000)).length
