// K3 templates' dimension settings confirmed in one operation (TemplateDimSettingConfirmValidator):
// each has the view dimension Entity with member E01, the page dimension Year with member FY2024,
// and areas of row dimension Account and column dimensions Period and Currency. Variable "setting"
// (kept by an earlier script) reads "RANGE|START[|noarea|nocurrency]" for each template's settings,
// joined by ";": the area's range, the data start cell, and whether the settings have no area at
// all or leave Currency out. Prints the result and its errors, and
// the range and start cell of each as saved (upper-cased when the settings pass).
var B = Packages.kd.bos.servicehelper.BusinessDataServiceHelper;
var Long = java.lang.Long;
var all = String(setting).split(";");
var objs = java.lang.reflect.Array.newInstance(Packages.kd.bos.dataentity.entity.DynamicObject, all.length);
var areas = [];
for (var k = 0; k < all.length; k++) {
  var parts = all[k].split("|");
  var s = B.newDynamicObject("bcm_template_dimsetting");
  s.set("model_id", Long.valueOf(70001));
  s.set("template_id", Long.valueOf(77001));
  var view = s.getDynamicObjectCollection("viewentry").addNew();
  view.set("seq", 1);
  view.set("viewdimension", B.loadSingle(Long.valueOf(70101), "bcm_dimension"));
  view.set("viewmemb", B.loadSingle(Long.valueOf(71002), "bcm_entitymembertree"));
  var page = s.getDynamicObjectCollection("pageentry").addNew();
  page.set("seq", 1);
  page.set("pagedimension", B.loadSingle(Long.valueOf(70104), "bcm_dimension"));
  page.getDynamicObjectCollection("pagememb").addNew().set("fbasedataid", B.loadSingle(Long.valueOf(71003), "bcm_entitymembertree"));
  var area = s.getDynamicObjectCollection("areaentry").addNew();
  if (parts[2] == "noarea") {
    s.getDynamicObjectCollection("areaentry").clear();
  }
  area.set("seq", 1);
  area.getDynamicObjectCollection("rowdim").addNew().set("fbasedataid", B.loadSingle(Long.valueOf(70102), "bcm_dimension"));
  area.getDynamicObjectCollection("coldim").addNew().set("fbasedataid", B.loadSingle(Long.valueOf(70105), "bcm_dimension"));
  if (parts[2] != "nocurrency") {
    area.getDynamicObjectCollection("coldim").addNew().set("fbasedataid", B.loadSingle(Long.valueOf(70103), "bcm_dimension"));
  }
  area.set("arearange", parts[0]);
  area.set("startpoint", parts[1]);
  objs[k] = s;
  areas.push(area);
}
var r = Packages.kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate("confirm", "bcm_template_dimsetting",
    objs, Packages.kd.bos.dataentity.OperateOption.create());
var msg = "success=" + r.isSuccess();
for (var k = 0; k < areas.length; k++) {
  msg += " range=" + areas[k].get("arearange") + " start=" + areas[k].get("startpoint");
}
for (var i = 0; i < r.getAllErrorInfo().size(); i++) {
  msg += "\n  " + r.getAllErrorInfo().get(i).getMessage();
}
msg
