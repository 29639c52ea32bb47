// the sheet of template WP01: B2 shows the unit (UNIT(...)), C3 the currency (CURRENCY(...)), B4
// has no formula; kept with the template as its "data"
var sm = new Packages.kd.fi.bcm.spread.domain.view.SpreadManager("Sheet1", null);
var sheet = sm.getBook().getSheet(0);
sheet.getCell(1, 1).setFormula("UNIT(万元)");
sheet.getCell(2, 2).setFormula("CURRENCY( 人民币 )");
var tpl = Packages.kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(java.lang.Long.valueOf(9901), "bcm_papertemplate");
tpl.set("data", Packages.kd.fi.bcm.spread.domain.view.JsonSerializerUtil.toJson(sm));
Packages.kd.bos.servicehelper.operation.SaveServiceHelper.save([tpl]);
"WP01 sheet saved"
