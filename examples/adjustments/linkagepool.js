// the linkage rules of MA (Actual, FY2023 January) the rows of A002 need: the rows are read, the
// rules of their accounts and change types loaded, and the rules each row needs listed
var L = java.lang.Long;
var pool = new Packages.kd.fi.bcm.business.adjust.link.LinkageMappingPool(L.valueOf(30), L.valueOf(31902), L.valueOf(32002), L.valueOf(32102));
var rows = java.util.Arrays.asList(Packages.kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_rptadjustdata", "id",
    [new Packages.kd.bos.orm.query.QFilter("adjust", "=", L.valueOf(34002))]));
pool.initAdjustLinkageConfig(rows);
var lines = ["no rules: " + pool.nonLinkageConfig()];
for (var i = 0; i < rows.size(); i++) {
  var rules = pool.getNeedLinkageConfig(rows.get(i));
  var numbers = [];
  for (var j = 0; j < rules.size(); j++) {
    numbers.push(rules.get(j).getString("number") + " (" + rules.get(j).getDynamicObjectCollection("entryentity").size() + " rows)");
  }
  lines.push(Packages.kd.fi.bcm.business.adjust.link.LinkageMappingPool.getAccountAndChangeTypeKey(30, rows.get(i)) + ": " + numbers.join(", "));
}
lines.join("\n")
